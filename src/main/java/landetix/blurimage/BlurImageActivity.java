/*
 * Lets the user brush blur onto a picture. A sharp top layer (outputBitmap) sits over a blurred
 * base (blurredBitmap), and DrawBitmap's strokes use a DST_IN paint to lower the top layer's alpha
 * so the base shows through. After the first layout pass, the image named by the "path" extra is
 * fitted to the main view and initDrawing binds the shared canvas and paint to outputBitmap.
 * BlurApplyTask then blurs scaledBitmap in the background, using the method named by the
 * "bluroption" extra. A new blur level or undo mode goes through applyBlur, which flattens the
 * current on-screen result into a new top layer before the base is re-blurred, so earlier strokes
 * are kept. Saving runs after SaveImage returns a name and path, and writes imageLayout's drawing
 * cache as a PNG.
 */
package landetix.blurimage;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class BlurImageActivity extends AppCompatActivity {

    /**
     * Set before the first load, so the layout listener loads the image at most once.
     */
    private boolean imageLoaded=false;
    /**
     * Set by undo mode, which re-blurs the base at level 1; it tells the blur button to reapply
     * the saved blurProgress the next time that tool is selected.
     */
    boolean blurPending=false;
    private RelativeLayout mainView;
    private RelativeLayout imageLayout;
    private View blurButton,brushButton,zoomButton,undoButton,resetButton,saveButton;
    private ZoomRelativeLayout zoomLayout;
    private DrawBitmap drawView;
    private DiscreteSeekBar blurSeekBar,brushSeekBar;
    /**
     * Last level taken from blurSeekBar, from 0 to 100 once the image has loaded; undo saves it
     * here so it can be restored later.
     */
    private int blurProgress;
    /**
     * blurredBitmap is the base that DrawBitmap draws first and outputBitmap is the top layer that
     * strokes thin out. snapshotBitmap is the drawing-cache grab taken by applyBlur, and
     * scaledBitmap is the loaded image fitted to the screen, which is the source of every blur.
     */
    public Bitmap blurredBitmap,outputBitmap,snapshotBitmap,scaledBitmap;
    /**
     * Copy of the snapshot taken in applyBlur, which BlurApplyTask draws back into outputBitmap
     * when its blur is done. It stays null until the first applyBlur, so the task started at load
     * leaves outputBitmap untouched.
     */
    Bitmap originalBitmap;
    /**
     * Holds only the task started after the image loads, which onDestroy cancels; applyBlur starts
     * its tasks without storing them here.
     */
    private BlurApplyTask blurTask;
    /**
     * Stroke paint shared with DrawBitmap; it is created by initDrawing, so it is null until the
     * image has loaded.
     */
    public Paint paint;
    /**
     * Bound to the current outputBitmap; initDrawing and applyBlur replace it, and DrawBitmap
     * draws strokes through whichever canvas is current.
     */
    public Canvas canvas=null;
    /**
     * Set by applyBlur when it is called with level 1, and nothing in this class sets it back to
     * false. While it is true, the blur button reapplies the saved level but leaves blurPending
     * set.
     */
    boolean forceFullBlur=false;
    private LinearLayout adContainer,adView;
    OfferLoader offerLoader;
    ProgressDialog progressDialog;
    AlertDialog resetDialog=null;
    /**
     * Both values are returned by SaveImage. Before Android 10, imagePath is the file that gets
     * written; on both branches it is the preferences key under which the saved image's URI is
     * stored.
     */
    String imageName=null,imagePath=null;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur_image);
        Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));
        // Default shared preferences receive a path-to-URI entry for each saved image.
        preferences=PreferenceManager.getDefaultSharedPreferences(this);
        // adContainer must be found before loadNativeAd runs, because the offer callback inflates
        // its view into it.
        adContainer = findViewById(R.id.adview);
        loadNativeAd("1");
        mainView=findViewById(R.id.mainviewp);
        zoomLayout=findViewById(R.id.zoomlayout);
        imageLayout=findViewById(R.id.imagelayout);
        blurSeekBar=findViewById(R.id.blurseekbar);
        brushSeekBar=findViewById(R.id.brushseekbar);
        blurButton=findViewById(R.id.blur);
        // Each toolbar button is an included layout with the same child ids, so its icon and label
        // are looked up inside that button rather than in the whole activity.
        ImageView imageView=blurButton.findViewById(R.id.imgeditor);
        TextView textView=blurButton.findViewById(R.id.txteditor);
        imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.blurselector));
        textView.setText("Blur");
        brushButton=findViewById(R.id.brush);
        imageView=brushButton.findViewById(R.id.imgeditor);
        textView=brushButton.findViewById(R.id.txteditor);
        imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.brushselector));
        textView.setText("Brush");
        zoomButton=findViewById(R.id.zoom);
        imageView=zoomButton.findViewById(R.id.imgeditor);
        textView=zoomButton.findViewById(R.id.txteditor);
        imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.zoomselector));
        textView.setText("Zoom");
        undoButton=findViewById(R.id.undo);
        imageView=undoButton.findViewById(R.id.imgeditor);
        textView=undoButton.findViewById(R.id.txteditor);
        imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.undoselector));
        textView.setText("Undo");
        resetButton=findViewById(R.id.reset);
        imageView=resetButton.findViewById(R.id.imgeditor);
        textView=resetButton.findViewById(R.id.txteditor);
        imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.resetselector));
        textView.setText("Reset");
        saveButton=findViewById(R.id.save);
        imageView=saveButton.findViewById(R.id.imgeditor);
        textView=saveButton.findViewById(R.id.txteditor);
        imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_save_black_36dp));
        textView.setText("Save");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SaveImage supplies the file name and path; its answer arrives in
                // onActivityResult under request code 1.
                Intent intent = new Intent(BlurImageActivity.this, SaveImage.class);
                intent.putExtra("from", "blur");
                startActivityForResult(intent,1);
            }
        });
        // Built once and shown on every reset click. Yes first clears every active tool, then
        // toggles the reset state.
        resetDialog=new AlertDialog.Builder(BlurImageActivity.this).create();
        resetDialog.setCancelable(false);
        resetDialog.setMessage("Do you want to reset ?");
        resetDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if(blurButton.isSelected())
                {
                    blurSeekBar.setVisibility(View.INVISIBLE);
                    blurButton.setSelected(false);
                    if (drawView != null) {
                        drawView.setEnable(false);
                    }
                }
                if(zoomButton.isSelected())
                {
                    zoomButton.setSelected(false);
                    zoomLayout.setEnable(false);
                }
                if(brushButton.isSelected())
                {
                    brushSeekBar.setVisibility(View.INVISIBLE);
                    brushButton.setSelected(false);
                }
                if(undoButton.isSelected())
                {
                    undoButton.setSelected(false);
                    if (drawView != null) {
                        drawView.setEnable(false);
                    }
                }
                // If reset is still selected from an earlier Yes and no tool has been clicked
                // since, this Yes only clears that selection and leaves the image as it is; any
                // tool click clears the reset selection and allows a full reset again.
                if(resetButton.isSelected())
                {
                    resetButton.setSelected(false);
                }
                else
                {
                    resetButton.setSelected(true);
                    // Restores the slider defaults that were set when the image was loaded.
                    blurSeekBar.setProgress(50);
                    blurSeekBar.setVisibility(View.INVISIBLE);
                    brushSeekBar.setProgress(40);
                    brushSeekBar.setVisibility(View.INVISIBLE);
                    try {
                        // Redraws scaledBitmap into outputBitmap, which covers all strokes, and
                        // builds a new paint with width 40; blurredBitmap keeps its current blur
                        // level.
                        initDrawing();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        zoomLayout.reset();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if (drawView != null) {
                        drawView.invalidate();
                    }
                }
            }
        });
        resetDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The blur level is applied only when the finger lifts, because each applyBlur snapshots
        // the view and starts a background blur.
        blurSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                try
                {
                    blurProgress=seekBar.getProgress();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try {
                    applyBlur(blurProgress);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        brushSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                try {
                    // Stroke width follows the slider while it moves. If paint is still null
                    // because the image has not loaded, the failure ends in the catch below.
                    setBrushWidth(value);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }


        });
        // Blur toggles the brushing tool. It clears zoom, reset, brush and undo, then either hides
        // its slider and turns drawing off, or shows the slider and image and turns drawing on.
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(zoomButton.isSelected())
                {
                    zoomButton.setSelected(false);
                    zoomLayout.setEnable(false);
                }
                if(resetButton.isSelected())
                {
                    resetButton.setSelected(false);
                }
                if(brushButton.isSelected())
                {
                    brushSeekBar.setVisibility(View.INVISIBLE);
                    brushButton.setSelected(false);
                }
                if(undoButton.isSelected())
                {
                    undoButton.setSelected(false);
                }
                if(blurButton.isSelected())
                {
                    blurButton.setSelected(false);
                    blurSeekBar.setVisibility(View.INVISIBLE);
                    if (drawView != null) {
                        drawView.setEnable(false);
                    }
                }
                else
                {
                    blurButton.setSelected(true);
                    // After undo mode the base is blurred at level 1, so selecting blur again
                    // restores the level saved in blurProgress. blurPending is cleared only when
                    // forceFullBlur is false; otherwise the level is reapplied again on the next
                    // selection.
                    if(blurPending)
                    {
                        if(forceFullBlur)
                        {
                            applyBlur(blurProgress);
                        }
                        else
                        {
                            applyBlur(blurProgress);
                            blurPending=false;
                        }
                    }
                    brushSeekBar.setVisibility(View.INVISIBLE);
                    zoomLayout.setVisibility(View.VISIBLE);
                    zoomLayout.bringToFront();
                    imageLayout.setVisibility(View.VISIBLE);
                    blurSeekBar.setVisibility(View.VISIBLE);
                    if (drawView != null) {
                        drawView.setEnable(true);

                    }

                }
            }
        });
        // Zoom clears every other tool and disables drawing. DrawBitmap then refuses touches by
        // returning false, so the touches can be handled outside it.
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(blurButton.isSelected()) {
                    blurSeekBar.setVisibility(View.INVISIBLE);
                    blurButton.setSelected(false);
                    if (drawView != null) {
                        drawView.setEnable(false);
                    }
                }
                if(resetButton.isSelected())
                {
                    resetButton.setSelected(false);
                }
                if(brushButton.isSelected()) {
                    brushSeekBar.setVisibility(View.INVISIBLE);
                    brushButton.setSelected(false);
                }
                if(undoButton.isSelected()) {
                    undoButton.setSelected(false);
                    if (drawView != null) {
                        drawView.setEnable(false);
                    }
                }
                if(zoomButton.isSelected())
                {
                    zoomButton.setSelected(false);
                    zoomLayout.setEnable(false);
                }
                else
                {
                    zoomButton.setSelected(true);
                    zoomLayout.setEnable(true);
                    if (drawView != null) {
                        drawView.setEnable(false);
                    }
                }
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDialog.show();
            }
        });
        // Brush only swaps which slider is visible and leaves drawView's enabled state and the
        // blur selection alone. Closing brush shows the blur slider again if blur is still
        // selected.
        brushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(zoomButton.isSelected())
                {
                   zoomButton.setSelected(false);
                   zoomLayout.setEnable(false);
                }
                if(brushButton.isSelected())
                {
                    brushButton.setSelected(false);
                    brushSeekBar.setVisibility(View.INVISIBLE);
                    if(blurButton.isSelected())
                    {
                        blurSeekBar.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    brushButton.setSelected(true);
                    blurSeekBar.setVisibility(View.INVISIBLE);
                    brushSeekBar.setVisibility(View.VISIBLE);

                }


            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(blurButton.isSelected()) {
                    blurSeekBar.setVisibility(View.INVISIBLE);
                    blurButton.setSelected(false);
                }
                if(zoomButton.isSelected())
                {
                    zoomButton.setSelected(false);
                    zoomLayout.setEnable(false);
                }
                if(resetButton.isSelected())
                {
                    resetButton.setSelected(false);
                }
                if(brushButton.isSelected())
                {
                    brushSeekBar.setVisibility(View.INVISIBLE);
                    brushButton.setSelected(false);
                }
                // Leaving undo disables drawing; the base stays at level 1 until the blur tool is
                // selected again.
                if(undoButton.isSelected())
                {
                    undoButton.setSelected(false);
                    if (drawView != null) {
                        drawView.setEnable(false);
                    }
                }
                else
                {
                    // Undo mode saves the current blur level and re-blurs the base at level 1, so
                    // strokes now reveal the least-blurred base. blurPending makes the blur tool
                    // restore the saved level later.
                    undoButton.setSelected(true);
                    blurPending=true;
                    blurProgress=blurSeekBar.getProgress();
                    if (drawView != null) {
                        drawView.setEnable(true);
                    }
                    try {
                        applyBlur(1);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });
        try
        {
            // Shown and dismissed by SaveBitmapTask around the save.
            progressDialog=new ProgressDialog(BlurImageActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The view sizes are only known after the first layout pass, so the image is loaded from
        // here. The listener removes itself first so that it runs once.
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if(!imageLoaded)
                {
                    imageLoaded=true;
                    Intent intent = getIntent();

                    String path = intent.getStringExtra("path");
                    // The image is fitted inside mainView's measured width and height.
                    loadImage(path,mainView.getMeasuredWidth(),mainView.getMeasuredHeight());
                }
            }
        };
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);




    }
    @Override
    protected void onDestroy() {
        // cancel(true) keeps onPostExecute from running for this task, so a blur that finishes
        // late does not draw into this activity's canvas.
        if(blurTask!=null)
        {
            blurTask.cancel(true);
        }
        super.onDestroy();

    }

    /**
     * Renders bitmapOrig through a box blur on a GPUImage instance made for this call.
     * BlurIntensityController turns radius into blurSize radius/100, so 350 gives 3.5. Any
     * exception returns null, which leaves blurredBitmap unchanged.
     */
    private Bitmap applyBoxBlur(Bitmap bitmapOrig, int radius)
    {
        try {
            GPUImage mGPUImage = new GPUImage(this);
            mGPUImage.setImage(bitmapOrig);
            GPUImageFilter filter = null;
            mGPUImage.setFilter(new GPUImageBoxBlurFilter());
            filter = new GPUImageBoxBlurFilter();
            mGPUImage.setFilter(filter);
            // The controller picks its setter from the filter's runtime type and sets the size on
            // this same filter instance before rendering.
            BlurIntensityController controller = new BlurIntensityController(filter);
            controller.applyIntensity(radius);
            return mGPUImage.getBitmapWithFilterApplied();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Same as applyBoxBlur but with a Gaussian filter: radius/100 becomes the blur size, and any
     * exception returns null.
     */
    private Bitmap applyGaussianBlur(Bitmap bitmapOrig, int radius)
    {
        try
        {
            GPUImage mGPUImage=new GPUImage(this);
            mGPUImage.setImage(bitmapOrig);
            GPUImageFilter filter = null;
            mGPUImage.setFilter(new GPUImageGaussianBlurFilter());
            filter = new GPUImageGaussianBlurFilter();
            mGPUImage.setFilter(filter);
            BlurIntensityController controller = new BlurIntensityController(filter);
            controller.applyIntensity(radius);

            return mGPUImage.getBitmapWithFilterApplied();
        }
        catch (Exception  e)
        {
            e.printStackTrace();
            return null;
        }


    }
    /**
     * Blurs scaledBitmap on a worker thread at the level given in params[0], using the method
     * named by the "bluroption" extra. If the extra is missing or unmatched, the result is null
     * and the previous base remains, which right after load is the unblurred scaledBitmap.
     */
    private class BlurApplyTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap b=null;
            try
            {
                if(getIntent().hasExtra("bluroption")&&getIntent().getStringExtra("bluroption").equalsIgnoreCase("blur")) {
                    b = FastBlur.blur(scaledBitmap, Integer.parseInt(params[0]), false);
                }
                else if(getIntent().hasExtra("bluroption")&&getIntent().getStringExtra("bluroption").equalsIgnoreCase("gaussianblur")) {
                    // The GPU filters get the level times 7, so the default 50 becomes 350 and a
                    // blur size of 3.5, while level 1 gives 7 and 0.07.
                    b= applyGaussianBlur(scaledBitmap,Integer.parseInt(params[0])*7);
                }
                else if(getIntent().hasExtra("bluroption")&&getIntent().getStringExtra("bluroption").equalsIgnoreCase("boxblur")) {
                    b= applyBoxBlur(scaledBitmap,Integer.parseInt(params[0])*7);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result keeps the previous base instead of clearing it.
            if (bitmap!=null)
            {
                blurredBitmap =bitmap;
            }

            // Restores outputBitmap to the snapshot taken when applyBlur started, so strokes drawn
            // while the blur was running are overwritten. For the task started at load
            // originalBitmap is null, and the top layer drawn by initDrawing stays.
            if(originalBitmap!=null) { canvas.drawBitmap(originalBitmap, 0.0f, 0.0f, null); }
        }
    }
    /**
     * paint exists only after initDrawing, and initDrawing resets the width to 40.
     */
    private void setBrushWidth(int value) {
        paint.setStrokeWidth(value);
    }
    /**
     * A null or empty path loads nothing. The size fitted from the file's bounds becomes Glide's
     * target size, and the delivered bitmap is fitted again, so scaledBitmap fits the box whatever
     * size Glide returns.
     */
    private void loadImage(String imgPath, final int maxWidth, final int maxHeight) {
        if (imgPath != null && imgPath.length() > 0) {

            //get the image size (without loading the full bitmap...)
            int[] size = getScaledSizeFromFile(imgPath, maxWidth, maxHeight);
            Glide.with(this).asBitmap().load(imgPath).apply(new RequestOptions().override(size[0], size[1])).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    int[] size = getScaledSize(resource.getWidth(), resource.getHeight(), maxWidth, maxHeight);
                    scaledBitmap = Bitmap.createScaledBitmap(resource, size[0], size[1], false);
                    zoomLayout.setEnable(false);
                    // Until the first blur finishes, the base is the sharp image itself, so
                    // DrawBitmap has something to draw.
                    blurredBitmap=scaledBitmap;
                    // outputBitmap must exist before initDrawing, which binds the canvas to it and
                    // draws scaledBitmap into it.
                    outputBitmap=Bitmap.createBitmap(blurredBitmap.getWidth(),scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    try
                    {
                        initDrawing();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Both sliders span 0 to 100. The first blur runs at the default 50 without
                    // waiting for a slider release.
                    blurSeekBar.setMax(100);
                    blurSeekBar.setProgress(50);
                    brushSeekBar.setMax(100);
                    brushSeekBar.setProgress(40);
                    blurTask = new BlurApplyTask();
                    blurTask.execute(String.valueOf(50));
                    // drawView is created after the canvas, paint and bitmaps it draws from are
                    // ready, and imageLayout is sized to the bitmap before the view is added.
                    drawView=new DrawBitmap(BlurImageActivity.this);
                    drawView.setEnable(true);
                    imageLayout.getLayoutParams().height=scaledBitmap.getHeight();
                    imageLayout.getLayoutParams().width=scaledBitmap.getWidth();
                    imageLayout.addView(drawView);
                    blurButton.setSelected(true);
                    blurSeekBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /**
     * Maps a level to the blur size of a GPUImage Gaussian or box filter, choosing by the filter's
     * runtime type. Any other filter leaves applier null, and applyIntensity then does nothing.
     */
    public static class BlurIntensityController {

        private final IntensityApplier<? extends GPUImageFilter> applier;

        public BlurIntensityController(GPUImageFilter filter) {

            if (filter instanceof GPUImageGaussianBlurFilter) {
                applier = new GaussianIntensityApplier().setFilter(filter);
            } else if (filter instanceof GPUImageBoxBlurFilter) {
                applier = new BoxIntensityApplier().setFilter(filter);
            }
            else {
                applier = null;

            }
        }

        public void applyIntensity(int intensityPercentage) {
            if (applier != null) {
                applier.applyIntensity(intensityPercentage);
            }
        }

        /**
         * Keeps the filter cast to its concrete type; setFilter returns this so it can be chained
         * at construction.
         */
        private abstract class IntensityApplier<T extends GPUImageFilter> {

            private T filter;

            public IntensityApplier<T> setFilter(GPUImageFilter filter) {
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void applyIntensity(int intensityPercentage);

            /**
             * Linear map from a level into the two bounds, in float arithmetic: level 50 with
             * bounds 0 and 1 gives 0.5. Levels above 100 go past the upper bound, so 350 gives
             * 3.5.
             */
            protected float scaleValue(int intensityPercentage, float valueLowerBound, float valueUpperBound) {
                return valueLowerBound + (valueUpperBound - valueLowerBound) * intensityPercentage / 100;
            }
        }

        /**
         * Gaussian and box appliers both map the level onto 0 to 1 through setBlurSize; only the
         * filter class differs.
         */
        private class GaussianIntensityApplier extends IntensityApplier<GPUImageGaussianBlurFilter> {
            @Override
            public void applyIntensity(int intensityPercentage) {
                GPUImageGaussianBlurFilter f = getFilter();
                f.setBlurSize(scaleValue(intensityPercentage, 0, 1));
            }


        }
        private class BoxIntensityApplier extends IntensityApplier<GPUImageBoxBlurFilter> {
            @Override
            public void applyIntensity(int intensityPercentage) {
                GPUImageBoxBlurFilter f = getFilter();
                f.setBlurSize(scaleValue(intensityPercentage, 0, 1));
            }


        }
    }
    /**
     * Fits the image at imgPath inside reqWidth by reqHeight, keeping its aspect ratio, without
     * decoding any pixels. For example, 4000x3000 in 1080x1500 gives 1080x810, and 1000x3000 gives
     * 500x1500. An image already inside the box keeps its size, and integer division truncates.
     */
    public int[] getScaledSizeFromFile(String imgPath, final int reqWidth, final int reqHeight) {
        int width = 0;
        int height = 0;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated; outWidth and outHeight
        // receive the size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        width = options.outWidth;
        height = options.outHeight;

        if (width > reqWidth) {
            width = reqWidth;
            height = (height * reqWidth) / options.outWidth;
        }

        // Both values are recomputed from the original size rather than the width just reduced, so
        // this pass still uses the true aspect ratio.
        if (height > reqHeight) {
            width = (options.outWidth * reqHeight) / options.outHeight;
            height = reqHeight;
        }

        return new int[] { width, height };
    }
    /**
     * Same fit as getScaledSizeFromFile, for a size that is already known: 2000x1000 in 1080x1500
     * gives 1080x540.
     */
    public int[] getScaledSize(int currentWidth, int currentHeight, int reqWidth, final int reqHeight) {
        int width = currentWidth;
        int height = currentHeight;
        if (width > reqWidth) {
            width = reqWidth;
            height = (height * reqWidth) / currentWidth;
        }

        if (height > reqHeight) {
            width = (currentWidth * reqHeight) / currentHeight;
            height = reqHeight;
        }

        return new int[] { width, height };
    }
    /**
     * Binds a new shared canvas to outputBitmap and draws the sharp scaledBitmap into it as the
     * opaque top layer. It then builds the stroke paint DrawBitmap uses to thin that layer.
     * Calling it again, as reset does, covers all strokes.
     */
    public void initDrawing() {

        canvas=new Canvas();
        if(outputBitmap!=null){canvas.setBitmap(outputBitmap);}
        paint=new Paint();
        canvas.drawBitmap(scaledBitmap,0,0,null);
        canvas.drawBitmap(scaledBitmap,0,0,paint);
        paint = new Paint();
        paint.setAlpha(0);
        // setARGB overrides the alpha set just above. Under DST_IN only the source alpha counts:
        // the destination keeps its colour, and its alpha is multiplied by 100/255. A fully
        // covered opaque pixel therefore drops to alpha 100, and a second pass takes it to about
        // 39.
        paint.setARGB(100, 0, 0, 0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setFilterBitmap(false);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // INNER blurs the mask inside the stroke edge, so coverage fades toward the border and
        // stroke edges blend into the base.
        paint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.INNER));
        paint.setStrokeWidth(40); // set brush size
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

    }

    /**
     * Draws blurredBitmap with outputBitmap over it, and turns touches into paths drawn with the
     * shared paint through the shared canvas into outputBitmap. It reads the activity's current
     * canvas, paint and bitmaps, so replacements made by initDrawing or applyBlur take effect on
     * the next draw or stroke.
     */
    public class DrawBitmap extends View {

        /**
         * path holds the stroke in progress; enabled decides whether a touch down starts a stroke
         * and whether the view consumes touches.
         */
        Path path = new Path();
        boolean enabled;
        public DrawBitmap(Context context) {
            super(context);
        }

        float lastX, lastY;

        /**
         * A tap with no movement still marks a round dot of stroke width straight away.
         */
        private void startStroke(float x, float y) {
            path.moveTo(x, y);

            canvas.drawPoint(x,y,paint);
            lastX = x;
            lastY = y;
        }


        /**
         * Moves under 4 pixels on both axes are ignored. Each accepted move adds a quadratic
         * segment that uses the previous point as its control and ends at the midpoint: from
         * (10,10) to (18,12) gives quadTo(10,10,14,11).
         */
        private void moveStroke(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= 4 || dy >= 4) {
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
            }
        }

        /**
         * Ends the path at the last accepted point, commits it to outputBitmap and clears it for
         * the next stroke.
         */
        private void endStroke() {
            path.lineTo(lastX, lastY);

            canvas.drawPath(path,paint);
            path.reset();
        }

        /**
         * Draw order matters: the base first, then the in-progress path applied to outputBitmap,
         * then the top layer. Each redraw during a stroke applies the path again, so covered
         * pixels keep losing alpha while the finger moves.
         */
        @Override
        protected void onDraw(Canvas c) {
            c.drawBitmap(blurredBitmap, 0, 0, null);
            canvas.drawPath(path,paint);
            c.drawBitmap(outputBitmap,0,0,null);

        }

        /**
         * Returning false when disabled refuses the gesture at ACTION_DOWN, so the rest of that
         * gesture is not delivered to this view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent eve) {
            float x = eve.getX();
            float y = eve.getY();

            switch (eve.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Move and up events are not checked against enabled; they reach this view
                    // only for gestures it accepted at ACTION_DOWN.
                    if(enabled) {
                        startStroke(x, y);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    invalidate();
                    break;
            }

            if(enabled)
            {
                return true;}
            else {


                return false;
            }
        }
        public void setEnable(boolean enable)
        {
            this.enabled=enable;
        }
    }
    /**
     * SaveImage answers with result code 1 rather than RESULT_OK. The drawing cache is built here
     * on the main thread and released only in SaveBitmapTask.onPostExecute, so the background save
     * reads a finished bitmap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1)
        {
            //perform save operation here
            if(resultCode==1)
            {
                imageName=data.getStringExtra("imagename");
                imagePath=data.getStringExtra("imagepath");

                if(imageLayout!=null)
                {
                    imageLayout.setDrawingCacheEnabled(true);
                    imageLayout.buildDrawingCache();

                    try {
                        new SaveBitmapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
    /**
     * Shows the progress dialog, writes the cached layout image off the main thread, then hides
     * the dialog and, on success, opens BlurFinalActivity with the saved name and path. Any
     * exception from saveImage counts as failure, and no message is shown.
     */
    private class SaveBitmapTask extends AsyncTask<Void, Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                saveImage();
            }
            catch (Exception ex)
            {
                return false;
            }

            return true;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                progressDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                imageLayout.setDrawingCacheEnabled(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (success)
            {
                try
                {
                    Toast.makeText(BlurImageActivity.this, "Image saved successfully", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                Intent intent=new Intent(BlurImageActivity.this,BlurFinalActivity.class);
                intent.putExtra("imagename",imageName);
                intent.putExtra("imagepath",imagePath);
                startActivity(intent);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                progressDialog.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    private void saveImage() throws IOException {
        // This is the cache built in onActivityResult, so the PNG shows what imageLayout renders:
        // the base with the top layer over it.
        Bitmap bitmap =imageLayout.getDrawingCache();
        // From Android 10 the image goes through MediaStore into Pictures/PhotoEditor/Blur, and
        // imagePath serves only as the preferences key. Earlier versions write straight to
        // imagePath.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            Uri imageUri = null;
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PhotoEditor/" + "Blur/");
                imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                    // PNG is lossless, so the quality value 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                }

                // commit writes synchronously; this runs on the task's worker thread.
                preferences.edit().putString(imagePath, imageUri.toString()).commit();
            } catch (IOException e) {
                e.printStackTrace();
                if (imageUri != null) {
                    // Don't leave an orphan entry in the MediaStore
                    try
                    {
                        resolver.delete(imageUri, null, null);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }

                }
                // Rethrowing makes SaveBitmapTask report failure.
                throw e;
            }
        }
        else {
            // try-with-resources closes the stream even when compress throws.
            try (FileOutputStream out = new FileOutputStream(imagePath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }

                try {
                    // The scan registers the file with the media store; its URI is recorded later
                    // by the scan callback.
                    scanMediaFile(imagePath);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

        }
    }
    /**
     * Asks MediaScannerConnection to index path, letting it infer the MIME type from the null
     * argument. When the scan completes, the content URI is stored in preferences under the file
     * path; a null URI stores nothing.
     */
    void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(BlurImageActivity.this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String filePath, Uri uri) {
                if(uri!=null)
                {
                    preferences.edit().putString(filePath, uri.toString()).commit();

                }
            }
        });
    }

    /**
     * Flattens what imageLayout shows now into a new top layer, then re-blurs the base at
     * progress. Earlier strokes are baked into the snapshot, while later strokes reveal the new
     * base. Levels of 1 or less are sent to the task as 1, but only exactly 1 sets forceFullBlur.
     */
    public void applyBlur(int progress) {

        // The drawing cache must be enabled and built before getDrawingCache returns the current
        // rendering.
        imageLayout.setDrawingCacheEnabled(true);

        imageLayout.buildDrawingCache();

        snapshotBitmap =Bitmap.createBitmap(imageLayout.getDrawingCache());
        // originalBitmap is kept so that BlurApplyTask.onPostExecute can restore outputBitmap once
        // the blur is ready.
        originalBitmap=Bitmap.createBitmap(snapshotBitmap,0,0,snapshotBitmap.getWidth(),snapshotBitmap.getHeight());
        outputBitmap=Bitmap.createBitmap(snapshotBitmap,0,0,snapshotBitmap.getWidth(),snapshotBitmap.getHeight());
        // The canvas is rebound so strokes go into the new outputBitmap that DrawBitmap now draws.
        canvas=new Canvas();
        canvas.setBitmap(outputBitmap);
        canvas.drawBitmap(outputBitmap,0,0,null);
        canvas.drawBitmap(outputBitmap,0,0,paint);
        if (progress==1)
        {
            forceFullBlur=true;
        }
       if(progress>1) {new BlurApplyTask().execute(String.valueOf(progress));}
       else
       {
           new BlurApplyTask().execute(String.valueOf(1));
       }
        // The cache is disabled only after both bitmaps have been derived from it.
        imageLayout.setDrawingCacheEnabled(false);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The Up button closes the screen, and the item is still passed on to super.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
    /**
     * The offer view is built only in onOfferLoaded, and the other callbacks ignore their events.
     * fetchOffers runs on the pool executor, off the main thread.
     */
    void loadNativeAd(String slotId)
    {
        // The listener is set before fetchOffers is started in the background.
        offerLoader=new OfferLoader(BlurImageActivity.this,slotId);
        offerLoader.setListener(new PhotoActionListener() {
            @Override
            public void onImagePicked(String imagePath) {

            }

            @Override
            public void onOfferLoaded(String imagePath) {
                try
                {
                    LayoutInflater inflater = LayoutInflater.from(BlurImageActivity.this);
                    // The view is inflated against adContainer without being attached, then added
                    // to it. Its texts, icon and button come from offerLoader.currentOffer.
                    adView = (LinearLayout) inflater.inflate(R.layout.customnativesmallxml, adContainer, false);
                    adContainer.addView(adView);
                    ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                    TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                    Button btn = adView.findViewById(R.id.native_ad_call_to_action);
                    btn.setText(offerLoader.currentOffer.callToAction);
                    nativeAdTitle.setText(offerLoader.currentOffer.title);
                    nativeAdBody.setText(offerLoader.currentOffer.body);
                    offerLoader.loadBanner(offerLoader.currentOffer.iconUrl, nativeAdIcon);
                    offerLoader.bindButton(btn);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onImageDeleted(String imagePath) {

            }

            @Override
            public void onImageRenamed(String imagePath) {

            }

            @Override
            public void onImageOpened(String imagePath) {

            }

            @Override
            public void onImageSelected(String imagePath) {

            }
        });
        new NativeAdLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * Skips the fetch when offerLoader is null; any exception is logged and dropped.
     */
    private class NativeAdLoadTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                if(offerLoader!=null)
                {
                    offerLoader.fetchOffers();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }
}
