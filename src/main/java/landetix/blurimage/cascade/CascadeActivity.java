/*
 * This activity loads the image named by the launching intent's "path" extra and blurs a copy
 * scaled to the screen width. It shows that copy in one of six step layouts, numbered 0 to 5,
 * where each step repeats the same blurred bitmap in one more ImageView. The cascade seek bar
 * picks the step through showStep0 to showStep5. The blur seek bar reblurs originalBitmap and
 * refreshes the visible step. The first Glide callback to finish in any showStep method fills
 * originalBitmap and blurredBitmap, and every later step reuses them. Saving goes from the save
 * button to the SaveImage screen, then through onActivityResult to SaveImageTask, which writes a
 * PNG of mainFrame and opens BlurFinalActivity.
 */
package landetix.blurimage.cascade;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import landetix.blurimage.BlurFinalActivity;
import landetix.blurimage.ImageViewZoom;
import landetix.blurimage.R;
import landetix.blurimage.SaveImage;
import landetix.blurimage.PhotoActionListener;
import landetix.blurimage.OfferLoader;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Every field is read and written on the main thread, except in saveImage and fetchOffers, which
 * run on background threads through the two AsyncTask subclasses at the end.
 */
public class CascadeActivity extends AppCompatActivity {

    /**
     * Default shared preferences, used as a map from a saved file's path to its content URI
     * string; both saveImage and scanFile write to it.
     */
    private SharedPreferences preferences;

    private RelativeLayout photoViewLayout;
    private RelativeLayout mainFrame;
    private ImageViewZoom zoomImageView;
    /**
     * Step layouts are cached here after their first lookup, and a null entry means that step has
     * never been shown; setStepVisibility reads all six fields.
     */
    private View step0View;
    private View step1View;
    private View step2View;
    private View step3View;
    private View step4View;
    private View step5View;
    private View saveButton;
    private View cascadeTab;
    private View blurTab;

    private DiscreteSeekBar cascadeSeekBar;
    private DiscreteSeekBar blurSeekBar;

    /**
     * Source image scaled to fit a screen-width square; it stays null until a showStep Glide
     * callback runs, and every reblur starts from it.
     */
    private Bitmap originalBitmap;
    /**
     * Blurred copy shared by every ImageView of every step; while it is null, the showStep methods
     * start a Glide load instead of binding views.
     */
    private Bitmap blurredBitmap;

    /**
     * Second guard next to the listener removal, so the first image load starts only once even if
     * onGlobalLayout fires again before the removal takes effect.
     */
    private boolean layoutHandled = false;
    /**
     * Screen metrics read once in onCreate; widthPixels serves as both the width and the height
     * bound for the step images and for mainFrame.
     */
    DisplayMetrics displayMetrics;

    /**
     * imageName and imagePath stay null until the SaveImage screen returns them in
     * onActivityResult; saveImage and SaveImageTask both read them.
     */
    String imageName = null;
    String imagePath = null;
    ProgressDialog progressDialog;

    //Ad
    OfferLoader nativeAdLoader;
    private LinearLayout adContainer, adView;

    /**
     * Handles only the reply to the save button's request code 1, and only when the result code is
     * 1, so RESULT_OK (-1) or RESULT_CANCELED (0) starts no save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 1) {
            imageName = data.getStringExtra("imagename");
            imagePath = data.getStringExtra("imagepath");
            if (mainFrame != null) {
                // Caching the frame's drawing is what lets saveImage read its rendered pixels
                // through getDrawingCache; onPostExecute turns the cache off again afterwards.
                mainFrame.setDrawingCacheEnabled(true);
                mainFrame.buildDrawingCache();
                try {
                    // The thread pool executor keeps this save from queuing behind AdLoadTask,
                    // because the default execute() runs tasks one at a time on a serial executor.
                    new SaveImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cascade);

        // The typeface is created here but never assigned to any view in this class.
        Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mainFrame = findViewById(R.id.mainframe);
        photoViewLayout = findViewById(R.id.rphotoview);
        zoomImageView = findViewById(R.id.photo_view);
        saveButton = findViewById(R.id.save);
        // The save button is a compound layout; its icon and label are child views filled here
        // rather than set in the layout.
        ImageView img = saveButton.findViewById(R.id.imgeditor);
        TextView txt = saveButton.findViewById(R.id.txteditor);
        img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_save));
        txt.setText("Save");

        displayMetrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = mainFrame.getLayoutParams();
        // Setting the height to the screen width makes mainFrame square; the params object is
        // changed in place before the first layout pass reads it.
        params.height = displayMetrics.widthPixels;

        adContainer = findViewById(R.id.adview);
        loadNativeAd("1");

        try {
            // If creating the dialog fails, progressDialog stays null; the later show and dismiss
            // calls are each wrapped in a try, so saving still runs.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
        } catch (Exception e) {
            e.printStackTrace();
        }

        cascadeSeekBar = findViewById(R.id.cascadeseekbar);
        // Progress 5 matches the showStep5 call made once layout is done, so the slider and the
        // visible step agree from the start.
        cascadeSeekBar.setProgress(5);

        blurSeekBar = findViewById(R.id.blurseekbar);
        // The starting blur radius of 25 is the largest value the RenderScript blur intrinsic
        // accepts.
        blurSeekBar.setProgress(25);

        cascadeTab = findViewById(R.id.cascade);
        blurTab = findViewById(R.id.blur);
        // Only the selected tab's seek bar is visible, so the cascade bar is shown first; the two
        // tab listeners below swap selection and visibility together.
        cascadeTab.setSelected(true);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check on mainFrame mirrors the one in onActivityResult; the save itself
                // starts only after SaveImage returns with result code 1.
                if (mainFrame != null) {
                    Intent intent = new Intent(CascadeActivity.this, SaveImage.class);
                    intent.putExtra("from", "cascade");
                    startActivityForResult(intent, 1);
                }
            }
        });

        cascadeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing, so the visibility of the
                // seek bars is never toggled twice.
                if (!cascadeTab.isSelected()) {
                    blurTab.setSelected(false);
                    blurSeekBar.setVisibility(View.INVISIBLE);
                    cascadeTab.setSelected(true);
                    cascadeSeekBar.setVisibility(View.VISIBLE);
                }
            }
        });

        blurTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!blurTab.isSelected()) {
                    cascadeTab.setSelected(false);
                    cascadeSeekBar.setVisibility(View.INVISIBLE);
                    blurTab.setSelected(true);
                    blurSeekBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Only onStopTrackingTouch has a body. Progress 0 to 5 selects showStep0 to showStep5 with refresh false, so a
        // step already looked up is simply shown again. Any other value changes nothing.
        cascadeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Each case has its own try, so a failing step (for example a missing layout id)
                // is logged and the bar stays where the user left it.
                switch (seekBar.getProgress()) {
                    case 0:
                        try {
                            showStep0(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            showStep1(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            showStep2(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            showStep3(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            showStep4(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            showStep5(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // Only onStopTrackingTouch has a body. It reblurs originalBitmap at the new radius and refreshes the
        // current cascade step with refresh true, which rebinds its views without changing which step is
        // visible.
        blurSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Negative progress is ignored; a progress of 0 still reaches blurBitmap, where
                // the intrinsic rejects a radius of 0 and the outer catch keeps the previous
                // blurredBitmap.
                if (seekBar.getProgress() < 0) {
                    return;
                }
                try {
                    // Before any Glide callback has stored originalBitmap, this call throws a
                    // NullPointerException, which the outer catch logs, and no step is refreshed.
                    blurredBitmap = blurBitmap(seekBar.getProgress(), originalBitmap);
                    // The step to refresh is read from the cascade bar, so the same step stays on
                    // screen with the new blur.
                    switch (cascadeSeekBar.getProgress()) {
                        case 0:
                            try {
                                showStep0(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                showStep1(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                showStep2(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {
                                showStep3(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 4:
                            try {
                                showStep4(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 5:
                            try {
                                showStep5(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        photoViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this a one-shot callback that runs once
                // photoViewLayout has real measured sizes, which computeBoundedSize needs.
                photoViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!layoutHandled) {
                    layoutHandled = true;
                    // The bound uses the photo view's measured box rather than the screen width
                    // used by the steps. This copy only feeds zoomImageView.
                    final int[] boundedSize = computeBoundedSize(
                            getIntent().getStringExtra("path"),
                            photoViewLayout.getMeasuredWidth(),
                            photoViewLayout.getMeasuredHeight()
                    );

                    // On first layout blurredBitmap is null, so the zoom view gets an unblurred
                    // copy loaded into the measured photo box.
                    if (blurredBitmap == null) {
                        Glide.with(CascadeActivity.this).asBitmap().load(getIntent().getStringExtra("path")).apply(new RequestOptions().override(boundedSize[0], boundedSize[1])).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                // Glide's override is a target, not an exact output size, so the
                                // result is fitted again into the box before scaling.
                                int[] dim = fitDimensions(bitmap.getWidth(), bitmap.getHeight(), photoViewLayout.getMeasuredWidth(), photoViewLayout.getMeasuredHeight());
                                Bitmap mBitmap = Bitmap.createScaledBitmap(bitmap, dim[0], dim[1], false);
                                zoomImageView.setImageBitmap(mBitmap);
                                // The drawable is centred and scaled to fit the view with a
                                // rect-to-rect matrix, using the view's current width and height.
                                Drawable d = zoomImageView.getDrawable();
                                RectF drawableRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                                RectF viewRect = new RectF(0, 0, zoomImageView.getWidth(), zoomImageView.getHeight());
                                Matrix matrix = zoomImageView.getImageMatrix();
                                matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
                                zoomImageView.setImageMatrix(matrix);

                                // step5View is still null and blurredBitmap is still null here, so
                                // this call starts the screen-width load that first sets
                                // originalBitmap and blurredBitmap.
                                showStep5(false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The action bar's home button closes the activity; every other item falls through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Blurs a copy of mBitmap with RenderScript's Gaussian intrinsic and returns a new bitmap of
     * the same size. A RenderScript context is created and destroyed on every call. The float
     * radius comes straight from the blur bar's integer progress, and the intrinsic accepts only
     * values above 0 up to 25; anything else throws.
     */
    private Bitmap blurBitmap(float rad, Bitmap mBitmap) {
        Bitmap image = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), false);
        Bitmap outputBitmap = Bitmap.createBitmap(image);
        final RenderScript rs = RenderScript.create(this);
        // U8_4 means four unsigned bytes per pixel, which matches ARGB_8888 bitmaps; the input and
        // output allocations must share that layout.
        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        final Allocation tmpIn = Allocation.createFromBitmap(rs, image);
        final Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(rad);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The result is copied back before the allocations are destroyed; destroying them first
        // would leave outputBitmap without the blurred pixels.
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outputBitmap;
    }

    /**
     * Reads only the image header (no pixels) and returns a width and height that keep the aspect
     * ratio and fit within reqWidth by reqHeight; images already small enough keep their size.
     * Example: 4000x3000 into 1080x1920 gives width 1080 and height 1080*3000/4000 = 810, which
     * fits, so the result is {1080, 810}. If decoding fails, BitmapFactory leaves -1 in both out
     * fields, neither branch fires, and {-1, -1} is returned.
     */
    public int[] computeBoundedSize(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int originHeight = options.outHeight;
        int originWidth = options.outWidth;
        int currentHeight = originHeight;
        int currentWidth = originWidth;

        // Integer division truncates: 3000x4000 into 1080x1080 first gives 1080x1440, and the
        // height step then gives 3000*1080/4000 = 810, for a final {810, 1080}.
        if (originWidth > reqWidth) {
            currentHeight = reqWidth * originHeight / originWidth;
            currentWidth = reqWidth;
        }

        // Height limit is applied from the original size, not the width-limited one
        if (currentHeight > reqHeight) {
            currentWidth = originWidth * reqHeight / originHeight;
            currentHeight = reqHeight;
        }

        return new int[]{currentWidth, currentHeight};
    }

    /**
     * Same fitting as computeBoundedSize but for a size already known, used on Glide's output.
     * Example: a 1080x810 bitmap into 1080x1080 passes both checks and comes back as {1080, 810}.
     * A 1200x2400 bitmap into 1080x1080 becomes 1080x2160 after the width step, then
     * 1200*1080/2400 = 540 wide by 1080 high.
     */
    public int[] fitDimensions(int originWidth, int originHeight, int newWidth, int newHeight) {
        int currentHeight = originHeight;
        int currentWidth = originWidth;

        if (originWidth > newWidth) {
            currentHeight = newWidth * originHeight / originWidth;
            currentWidth = newWidth;
        }

        // Height limit is applied from the original size, not the width-limited one
        if (currentHeight > newHeight) {
            currentWidth = originWidth * newHeight / originHeight;
            currentHeight = newHeight;
        }

        return new int[]{currentWidth, currentHeight};
    }

    /**
     * Shows cascade step 0, a single view of blurredBitmap. The full branch runs the first time
     * (step0View still null) or when refresh is true after a blur change. Otherwise the cached view just
     * gets the current bitmap. With refresh true the views are refreshed but visibility is left alone,
     * because the blur bar only updates the step already on screen.
     */
    void showStep0(final boolean refresh) {
        // This branch is the only one that looks the layout up again; the else branch trusts the
        // cached step0View.
        if (step0View == null || refresh) {
            step0View = findViewById(R.id.mainstep0);
            ImageView mainViewP = step0View.findViewById(R.id.photo_view_mainviewp);
            // Disabling each step image is repeated in every branch, so a freshly looked-up view
            // is also disabled.
            mainViewP.setEnabled(false);
            final String filename = getIntent().getStringExtra("path");
            // The bound is a square of screen width, matching the square mainFrame set in
            // onCreate.
            int[] boundedSize = computeBoundedSize(filename, displayMetrics.widthPixels, displayMetrics.widthPixels);

            if (blurredBitmap == null) {
                Glide.with(this).asBitmap().load(getIntent().getStringExtra("path")).apply(new RequestOptions().override(boundedSize[0], boundedSize[1])).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        int[] dim = fitDimensions(bitmap.getWidth(), bitmap.getHeight(), displayMetrics.widthPixels, displayMetrics.widthPixels);
                        originalBitmap = Bitmap.createScaledBitmap(bitmap, dim[0], dim[1], false);
                        // The radius is read from the blur bar when the load finishes, so a bar
                        // moved during loading is still honoured.
                        blurredBitmap = blurBitmap(blurSeekBar.getProgress(), originalBitmap);
                        mainViewP.setImageBitmap(blurredBitmap);
                        // The Glide path always changes visibility, even when it was started with
                        // refresh true.
                        setStepVisibility(0);
                    }
                });
            } else {
                mainViewP.setImageBitmap(blurredBitmap);
                if (!refresh) {
                    setStepVisibility(0);
                }
            }
        } else {
            ImageView mainViewP = step0View.findViewById(R.id.photo_view_mainviewp);
            mainViewP.setEnabled(false);
            mainViewP.setImageBitmap(blurredBitmap);
            setStepVisibility(0);
        }
    }

    void showStep1(final boolean refresh) {
        // Same three-way pattern as showStep0, with one extra ImageView that also shows
        // blurredBitmap.
        if (step1View == null || refresh) {
            step1View = findViewById(R.id.mainstep1);

            ImageView mainViewP = step1View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step1View.findViewById(R.id.photo_view_step1);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            final String filename = getIntent().getStringExtra("path");
            int[] boundedSize = computeBoundedSize(filename, displayMetrics.widthPixels, displayMetrics.widthPixels);

            // Whichever showStep method runs first while blurredBitmap is null sets both shared
            // bitmaps; later calls take the else branch.
            if (blurredBitmap == null) {
                Glide.with(this).asBitmap().load(getIntent().getStringExtra("path")).apply(new RequestOptions().override(boundedSize[0], boundedSize[1])).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        int[] dim = fitDimensions(bitmap.getWidth(), bitmap.getHeight(), displayMetrics.widthPixels, displayMetrics.widthPixels);
                        originalBitmap = Bitmap.createScaledBitmap(bitmap, dim[0], dim[1], false);
                        blurredBitmap = blurBitmap(blurSeekBar.getProgress(), originalBitmap);
                        mainViewP.setImageBitmap(blurredBitmap);
                        step1.setImageBitmap(blurredBitmap);
                        setStepVisibility(1);
                    }
                });
            } else {
                mainViewP.setImageBitmap(blurredBitmap);
                step1.setImageBitmap(blurredBitmap);
                // A blur refresh rebinds both images but keeps whichever step is already visible.
                if (!refresh) {
                    setStepVisibility(1);
                }
            }
        } else {
            // Views are looked up again on every cached call, and only the bitmap binding and
            // visibility are repeated.
            ImageView mainViewP = step1View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step1View.findViewById(R.id.photo_view_step1);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            mainViewP.setImageBitmap(blurredBitmap);
            step1.setImageBitmap(blurredBitmap);
            setStepVisibility(1);
        }
    }

    void showStep2(final boolean refresh) {
        // Three image views here; a refresh rebinds all of them from the current blurredBitmap.
        if (step2View == null || refresh) {
            step2View = findViewById(R.id.mainstep2);
            ImageView mainViewP = step2View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step2View.findViewById(R.id.photo_view_step1);
            ImageView step2 = step2View.findViewById(R.id.photo_view_step2);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            step2.setEnabled(false);

            final String filename = getIntent().getStringExtra("path");
            int[] boundedSize = computeBoundedSize(filename, displayMetrics.widthPixels, displayMetrics.widthPixels);

            // Several loads can be in flight if steps are switched before the first one finishes;
            // each one overwrites the shared bitmaps when it completes.
            if (blurredBitmap == null) {
                Glide.with(this).asBitmap().load(getIntent().getStringExtra("path")).apply(new RequestOptions().override(boundedSize[0], boundedSize[1])).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        int[] dim = fitDimensions(bitmap.getWidth(), bitmap.getHeight(), displayMetrics.widthPixels, displayMetrics.widthPixels);
                        originalBitmap = Bitmap.createScaledBitmap(bitmap, dim[0], dim[1], false);
                        blurredBitmap = blurBitmap(blurSeekBar.getProgress(), originalBitmap);
                        mainViewP.setImageBitmap(blurredBitmap);
                        step1.setImageBitmap(blurredBitmap);
                        step2.setImageBitmap(blurredBitmap);
                        setStepVisibility(2);
                    }
                });
            } else {
                mainViewP.setImageBitmap(blurredBitmap);
                step1.setImageBitmap(blurredBitmap);
                step2.setImageBitmap(blurredBitmap);
                if (!refresh) {
                    setStepVisibility(2);
                }
            }
        } else {
            ImageView mainViewP = step2View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step2View.findViewById(R.id.photo_view_step1);
            ImageView step2 = step2View.findViewById(R.id.photo_view_step2);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            step2.setEnabled(false);

            mainViewP.setImageBitmap(blurredBitmap);
            step1.setImageBitmap(blurredBitmap);
            step2.setImageBitmap(blurredBitmap);
            setStepVisibility(2);
        }
    }

    void showStep3(final boolean refresh) {
        // Four image views, all showing the same blurredBitmap; the pattern matches the other
        // steps.
        if (step3View == null || refresh) {
            step3View = findViewById(R.id.mainstep3);
            ImageView mainViewP = step3View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step3View.findViewById(R.id.photo_view_step1);
            ImageView step2 = step3View.findViewById(R.id.photo_view_step2);
            ImageView step3 = step3View.findViewById(R.id.photo_view_step3);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            step2.setEnabled(false);
            step3.setEnabled(false);

            final String filename = getIntent().getStringExtra("path");
            int[] boundedSize = computeBoundedSize(filename, displayMetrics.widthPixels, displayMetrics.widthPixels);

            // The callback captures the local image views, which is why they are effectively
            // final.
            if (blurredBitmap == null) {
                Glide.with(this).asBitmap().load(getIntent().getStringExtra("path")).apply(new RequestOptions().override(boundedSize[0], boundedSize[1])).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        int[] dim = fitDimensions(bitmap.getWidth(), bitmap.getHeight(), displayMetrics.widthPixels, displayMetrics.widthPixels);
                        originalBitmap = Bitmap.createScaledBitmap(bitmap, dim[0], dim[1], false);
                        blurredBitmap = blurBitmap(blurSeekBar.getProgress(), originalBitmap);
                        mainViewP.setImageBitmap(blurredBitmap);
                        step1.setImageBitmap(blurredBitmap);
                        step2.setImageBitmap(blurredBitmap);
                        step3.setImageBitmap(blurredBitmap);
                        setStepVisibility(3);
                    }
                });
            } else {
                mainViewP.setImageBitmap(blurredBitmap);
                step1.setImageBitmap(blurredBitmap);
                step2.setImageBitmap(blurredBitmap);
                step3.setImageBitmap(blurredBitmap);
                if (!refresh) {
                    setStepVisibility(3);
                }
            }
        } else {
            ImageView mainViewP = step3View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step3View.findViewById(R.id.photo_view_step1);
            ImageView step2 = step3View.findViewById(R.id.photo_view_step2);
            ImageView step3 = step3View.findViewById(R.id.photo_view_step3);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            step2.setEnabled(false);
            step3.setEnabled(false);

            mainViewP.setImageBitmap(blurredBitmap);
            step1.setImageBitmap(blurredBitmap);
            step2.setImageBitmap(blurredBitmap);
            step3.setImageBitmap(blurredBitmap);
            setStepVisibility(3);
        }
    }

    void showStep4(final boolean refresh) {
        // Five image views; the structure and refresh rules are the same as for the earlier steps.
        if (step4View == null || refresh) {
            step4View = findViewById(R.id.mainstep4);
            ImageView mainViewP = step4View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step4View.findViewById(R.id.photo_view_step1);
            ImageView step2 = step4View.findViewById(R.id.photo_view_step2);
            ImageView step3 = step4View.findViewById(R.id.photo_view_step3);
            ImageView step4 = step4View.findViewById(R.id.photo_view_step4);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            step2.setEnabled(false);
            step3.setEnabled(false);
            step4.setEnabled(false);

            final String filename = getIntent().getStringExtra("path");
            int[] boundedSize = computeBoundedSize(filename, displayMetrics.widthPixels, displayMetrics.widthPixels);

            // The load uses the screen-width square bound, not the photo box bound used for
            // zoomImageView.
            if (blurredBitmap == null) {
                Glide.with(this).asBitmap().load(getIntent().getStringExtra("path")).apply(new RequestOptions().override(boundedSize[0], boundedSize[1])).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        int[] dim = fitDimensions(bitmap.getWidth(), bitmap.getHeight(), displayMetrics.widthPixels, displayMetrics.widthPixels);
                        originalBitmap = Bitmap.createScaledBitmap(bitmap, dim[0], dim[1], false);
                        blurredBitmap = blurBitmap(blurSeekBar.getProgress(), originalBitmap);
                        mainViewP.setImageBitmap(blurredBitmap);
                        step1.setImageBitmap(blurredBitmap);
                        step2.setImageBitmap(blurredBitmap);
                        step3.setImageBitmap(blurredBitmap);
                        step4.setImageBitmap(blurredBitmap);
                        setStepVisibility(4);
                    }
                });
            } else {
                mainViewP.setImageBitmap(blurredBitmap);
                step1.setImageBitmap(blurredBitmap);
                step2.setImageBitmap(blurredBitmap);
                step3.setImageBitmap(blurredBitmap);
                step4.setImageBitmap(blurredBitmap);
                if (!refresh) {
                    setStepVisibility(4);
                }
            }
        } else {
            ImageView mainViewP = step4View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step4View.findViewById(R.id.photo_view_step1);
            ImageView step2 = step4View.findViewById(R.id.photo_view_step2);
            ImageView step3 = step4View.findViewById(R.id.photo_view_step3);
            ImageView step4 = step4View.findViewById(R.id.photo_view_step4);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            step2.setEnabled(false);
            step3.setEnabled(false);
            step4.setEnabled(false);

            mainViewP.setImageBitmap(blurredBitmap);
            step1.setImageBitmap(blurredBitmap);
            step2.setImageBitmap(blurredBitmap);
            step3.setImageBitmap(blurredBitmap);
            step4.setImageBitmap(blurredBitmap);
            setStepVisibility(4);
        }
    }

    void showStep5(final boolean refresh) {
        // This step's layout id is R.id.step5, not mainstep5 like the others. Six image views show
        // the blurred bitmap.
        if (step5View == null || refresh) {
            step5View = findViewById(R.id.step5);
            ImageView mainViewP = step5View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step5View.findViewById(R.id.photo_view_step1);
            ImageView step2 = step5View.findViewById(R.id.photo_view_step2);
            ImageView step3 = step5View.findViewById(R.id.photo_view_step3);
            ImageView step4 = step5View.findViewById(R.id.photo_view_step4);
            ImageView step5 = step5View.findViewById(R.id.photo_view_step5);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            step2.setEnabled(false);
            step3.setEnabled(false);
            step4.setEnabled(false);
            step5.setEnabled(false);

            final String filename = getIntent().getStringExtra("path");
            int[] boundedSize = computeBoundedSize(filename, displayMetrics.widthPixels, displayMetrics.widthPixels);

            // This is the branch taken by the call at the end of the first layout pass, so it is
            // normally the one that first creates both shared bitmaps.
            if (blurredBitmap == null) {
                Glide.with(this).asBitmap().load(getIntent().getStringExtra("path")).apply(new RequestOptions().override(boundedSize[0], boundedSize[1])).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        int[] dim = fitDimensions(bitmap.getWidth(), bitmap.getHeight(), displayMetrics.widthPixels, displayMetrics.widthPixels);
                        originalBitmap = Bitmap.createScaledBitmap(bitmap, dim[0], dim[1], false);
                        blurredBitmap = blurBitmap(blurSeekBar.getProgress(), originalBitmap);
                        mainViewP.setImageBitmap(blurredBitmap);
                        step1.setImageBitmap(blurredBitmap);
                        step2.setImageBitmap(blurredBitmap);
                        step3.setImageBitmap(blurredBitmap);
                        step4.setImageBitmap(blurredBitmap);
                        step5.setImageBitmap(blurredBitmap);
                        // Only this first-load path makes zoomImageView visible; the cached and
                        // refresh paths leave its visibility unchanged.
                        if (zoomImageView != null) {
                            zoomImageView.setVisibility(View.VISIBLE);
                        }
                        // Runs after every image is bound, so the step appears with its content.
                        setStepVisibility(5);
                    }
                });
            } else {
                mainViewP.setImageBitmap(blurredBitmap);
                step1.setImageBitmap(blurredBitmap);
                step2.setImageBitmap(blurredBitmap);
                step3.setImageBitmap(blurredBitmap);
                step4.setImageBitmap(blurredBitmap);
                step5.setImageBitmap(blurredBitmap);
                if (!refresh) {
                    setStepVisibility(5);
                }
            }
        } else {
            ImageView mainViewP = step5View.findViewById(R.id.photo_view_mainviewp);
            ImageView step1 = step5View.findViewById(R.id.photo_view_step1);
            ImageView step2 = step5View.findViewById(R.id.photo_view_step2);
            ImageView step3 = step5View.findViewById(R.id.photo_view_step3);
            ImageView step4 = step5View.findViewById(R.id.photo_view_step4);
            ImageView step5 = step5View.findViewById(R.id.photo_view_step5);
            mainViewP.setEnabled(false);
            step1.setEnabled(false);
            step2.setEnabled(false);
            step3.setEnabled(false);
            step4.setEnabled(false);
            step5.setEnabled(false);

            mainViewP.setImageBitmap(blurredBitmap);
            step1.setImageBitmap(blurredBitmap);
            step2.setImageBitmap(blurredBitmap);
            step3.setImageBitmap(blurredBitmap);
            step4.setImageBitmap(blurredBitmap);
            step5.setImageBitmap(blurredBitmap);
            // Step 5 is shown again even if it was already visible; setStepVisibility is
            // idempotent.
            setStepVisibility(5);
        }
    }

    // Shows the layout of the given step and hides the others; views not created yet are skipped
    void setStepVisibility(int step) {
        // Values outside 0 to 5 are ignored, so no step is shown or hidden.
        if (step < 0 || step > 5) {
            return;
        }
        // The array is rebuilt on every call, so it picks up step views assigned since the last
        // call.
        View[] stepViews = {step0View, step1View, step2View, step3View, step4View, step5View};
        for (int index = 0; index < stepViews.length; index++) {
            try {
                // A null step view throws a NullPointerException here, which is caught per index,
                // so the rest of the loop still runs.
                stepViews[index].setVisibility(index == step ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes mainFrame's cached drawing as a PNG. From API level Q it goes through MediaStore into
     * Pictures/PhotoEditor/Cascade/ under imageName. Older levels write straight to imagePath and
     * then scan the file. In both cases the preferences end up mapping the file path to its
     * content URI. IO errors in either branch propagate to SaveImageTask, which reports failure.
     */
    private void saveImage() throws IOException {
        OutputStream fos;
        // The drawing cache was built in onActivityResult before this task started; its bitmap is
        // the square frame as rendered on screen.
        Bitmap bitmap = mainFrame.getDrawingCache();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // Scoped storage places the file under Pictures by relative path, so no file path is
            // needed on this branch.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PhotoEditor/Cascade/");
            Uri imageUri = null;
            try {
                // The row is inserted first, and its URI is where the PNG bytes are streamed.
                imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                fos = resolver.openOutputStream(imageUri);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                // commit writes synchronously, which is acceptable because this runs on the task's
                // background thread.
                preferences.edit().putString(imagePath, imageUri.toString()).commit();
            } catch (IOException e) {
                e.printStackTrace();
                // Deleting the half-made row keeps the MediaStore from holding an empty image
                // entry after a failed write.
                if (imageUri != null) {
                    try {
                        resolver.delete(imageUri, null, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Rethrowing makes doInBackground return false, so no success toast is shown and
                // no navigation happens.
                throw e;
            }
        } else {
            // Before Q, imagePath from the SaveImage screen is used directly as the file system
            // target.
            fos = new FileOutputStream(imagePath);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            try {
                // A scan failure is only logged; the PNG is already written, so the save still
                // counts as successful.
                scanFile(imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the media scanner to index one file; the completion callback runs on a scanner thread,
     * not the main thread.
     */
    void scanFile(String f) {
        MediaScannerConnection.scanFile(this, new String[]{f}, null, new
                MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // The scanner passes a null URI when it could not index the file, and then
                        // no mapping is stored.
                        if (uri != null) {
                            preferences.edit().putString(path, uri.toString()).commit();
                        }
                    }
                });
    }

    /**
     * Creates the offer loader, wires up the view that shows an offer, then fetches offers in the
     * background. Only onOfferLoaded has a body. It inflates the small native layout into
     * adContainer and fills it from nativeAdLoader.currentOffer. Each call adds another view, and
     * any failure leaves the container as it was.
     */
    void loadNativeAd(String slotId) {
        nativeAdLoader = new OfferLoader(this, slotId);
        nativeAdLoader.setListener(new PhotoActionListener() {
            @Override
            public void onOfferLoaded(String imagepath) {
                try {
                    // Inflating with attachToRoot false and then calling addView attaches the view
                    // once while still using adContainer's layout params.
                    adView = (LinearLayout) LayoutInflater.from(CascadeActivity.this).inflate(R.layout.customnativesmallxml, adContainer, false);
                    adContainer.addView(adView);
                    ImageView adIcon = adView.findViewById(R.id.native_ad_icon);
                    TextView adTitle = adView.findViewById(R.id.native_ad_title);
                    TextView adBodyText = adView.findViewById(R.id.native_ad_body);
                    Button adCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
                    adCallToAction.setText(nativeAdLoader.currentOffer.getCallToAction());
                    adTitle.setText(nativeAdLoader.currentOffer.getTitle());
                    adBodyText.setText(nativeAdLoader.currentOffer.getBody());
                    // The icon is loaded into its view by the loader, and bindButton wires up the
                    // call-to-action click.
                    nativeAdLoader.loadBanner(nativeAdLoader.currentOffer.getIcon(), adIcon);
                    nativeAdLoader.bindButton(adCallToAction);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The listener interface requires these callbacks; in this activity they do nothing.
            @Override
            public void onImageSelected(String imagepath) {
            }

            @Override
            public void onImagePicked(String imagepath) {
            }

            @Override
            public void onImageDeleted(String imagepath) {
            }

            @Override
            public void onImageRenamed(String imagepath) {
            }

            @Override
            public void onImageOpened(String imagepath) {
            }
        });
        new AdLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches offers off the main thread; when they arrive, the loader is expected to call
     * onOfferLoaded on the listener set above.
     */
    private class AdLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The null check covers a task that runs before loadNativeAd has assigned the
                // loader; any fetch error is swallowed and no offer appears.
                if (nativeAdLoader != null) {
                    nativeAdLoader.fetchOffers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Wraps saveImage with a progress dialog: onPreExecute shows it on the main thread,
     * doInBackground writes the file, and onPostExecute tidies up and reacts to the result.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Any exception counts as failure, including runtime ones such as a null drawing
                // cache, not only the IOException saveImage declares.
                saveImage();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                progressDialog.dismiss();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                // Turning the cache off releases the cached bitmap; this runs whether or not the
                // save succeeded.
                mainFrame.setDrawingCacheEnabled(false);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // On failure the dialog is dismissed with no message, and the user stays on this
            // screen.
            if (success) {
                try {
                    Toast.makeText(CascadeActivity.this, "Image saved successfully", Toast.LENGTH_SHORT).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    // The next screen receives the same name and path the SaveImage screen
                    // supplied, not the content URI from MediaStore.
                    Intent intent = new Intent(CascadeActivity.this, BlurFinalActivity.class);
                    intent.putExtra("imagename", imageName);
                    intent.putExtra("imagepath", imagePath);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Runs on the main thread before doInBackground; the dialog is not cancelable, so
                // it stays up until onPostExecute dismisses it.
                progressDialog.show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
