/*
 * Lets the user trace a crop outline over an image and passes it on to PasteActivity. onCreate
 * wires the buttons and waits for the first layout of imageContainer. loadImage then fits the
 * image from the "path" extra to that measured size and adds a CustomCutterView the size of the
 * bitmap to mainView. Cut, once more than 12 outline points exist, runs SaveBitmapTask, which
 * writes the whole scaled bitmap as a PNG off the UI thread and starts PasteActivity with the file
 * path and the closed outline. Coming back from it clears the outline.
 */
package landetix.blurimage.cutpaste;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import landetix.blurimage.OfferLoader;
import landetix.blurimage.PhotoActionListener;
import landetix.blurimage.R;

public class CutPasteActivity extends AppCompatActivity
{
    private RelativeLayout imageContainer;
    private CustomCutterView cutterView;
    private boolean imageLoaded = false;
    /**
     * The bitmap shown in cutterView and written by saveBitmap. It is null until Glide delivers
     * the image, and Cut does nothing until then.
     */
    private Bitmap scaledBitmap;
    private RelativeLayout mainView;
    private View resetButton;
    private View cutButton;
    ProgressDialog progressDialog;
    /**
     * Set by saveBitmap before writing and read in onPostExecute for the intent extra.
     */
    String savedPath = null;
    AlertDialog resetDialog = null;
    private LinearLayout adContainer;
    OfferLoader nativeAdLoader;
    private LinearLayout nativeAdLayout;

    private void saveBitmap(Bitmap bitmap)
            throws IOException
    {
        // The name carries the time to the second, so two saves within the same second share a
        // name and the later one overwrites the earlier. The file goes in the app's pictures
        // folder as "PNG_<time>_" with no extension.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        this.savedPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/PNG_" + timeStamp + "_";

        // try-with-resources closes the stream even if compress or flush throws; the IOException
        // still reaches SaveBitmapTask, which reports false.
        try (FileOutputStream stream = new FileOutputStream(this.savedPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
        }
    }

    private void loadImage(String path, final int w, final int h)
    {
        // A missing or empty path leaves the view empty and nothing is added to mainView.
        if ((path == null) || (path.length() <= 0)) {
            return;
        }
        // Glide is asked to decode at the fitted size, so a large file is never loaded at full
        // resolution here.
        int[] imgSize = getScaledSizeFromFile(path, w, h);
        Glide.with(this).asBitmap().load(path).apply(new RequestOptions().override(imgSize[0], imgSize[1])).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
            {
                // The delivered bitmap is fitted again against the same bounds and scaled to
                // exactly that size, so the shown bitmap stays within the container whatever size
                // Glide returns.
                int[] imgSize = computeScaledSize(resource.getWidth(), resource.getHeight(), w, h);
                scaledBitmap = Bitmap.createScaledBitmap(resource, imgSize[0], imgSize[1], false);
                cutterView.setImageBitmap(scaledBitmap);
                // mainView is sized to the bitmap before cutterView is added, and onDraw draws the
                // bitmap at the origin, so touch coordinates match bitmap pixel coordinates.
                mainView.getLayoutParams().height = scaledBitmap.getHeight();
                mainView.getLayoutParams().width = scaledBitmap.getWidth();
                mainView.addView(cutterView);
            }
        });
    }

    public int[] getScaledSizeFromFile(String path, int windowWidth, int windowHeight)
    {
        // inJustDecodeBounds reads only the stored width and height without allocating pixels; the
        // fit below is the same as computeScaledSize.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Raw height and width of image
        final int imageWidth = options.outWidth;
        final int imageHeight = options.outHeight;

        int finalWidth = imageWidth;
        int finalHeight = imageHeight;

        if (imageWidth > windowWidth)
        {
            finalHeight = ((windowWidth * imageHeight) / imageWidth);
            finalWidth = windowWidth;
        }

        if (finalHeight > windowHeight)
        {
            finalWidth = imageWidth * windowHeight / imageHeight;
            finalHeight = windowHeight;
        }

        return new int[]{finalWidth, finalHeight};
    }

    /**
     * Fits an image inside the bounds and keeps its aspect ratio, never enlarging it. A 1000x3000
     * image in 1080x1500 skips the width step, and the height step gives 500x1500. Integer
     * division truncates.
     */
    public int[] computeScaledSize(int imageWidth, int imageHeight, int windowWidth, int windowHeight)
    {
        // Will hold resulting dimensions
        int finalWidth = imageWidth;
        int finalHeight = imageHeight;

        // If given image's size is larger than the window, we must scale
        if (imageWidth > windowWidth)
        {
            finalHeight = (windowWidth * imageHeight) / imageWidth;
            finalWidth = windowWidth;
        }

        // The second step uses the original dimensions and keeps the ratio. For 4000x6000 in
        // 1080x1500, the first step gives 1080x1620, which is still too tall, so this gives
        // 4000*1500/6000 = 1000 by 1500.
        if (finalHeight > windowHeight)
        {
            finalWidth = (imageWidth * windowHeight) / imageHeight;
            finalHeight = windowHeight;
        }

        return new int[]{finalWidth, finalHeight};
    }

    /**
     * Only onOfferLoaded does work: it inflates the offer layout into adContainer and fills it
     * from currentOffer, printing any failure. The fetch itself runs on the thread pool.
     */
    void loadNativeAd(String slotId)
    {
        nativeAdLoader = new OfferLoader(this, slotId);
        nativeAdLoader.setListener(new PhotoActionListener()
        {
            @Override
            public void onImagePicked(String filePath)
            {
            }

            @Override
            public void onImageDeleted(String filePath)
            {
            }

            @Override
            public void onImageRenamed(String filePath)
            {
            }

            @Override
            public void onOfferLoaded(String filePath)
            {
                try
                {
                    nativeAdLayout = (LinearLayout) LayoutInflater.from(CutPasteActivity.this)
                            .inflate(R.layout.customnativesmallxml, adContainer, false);
                    adContainer.addView(nativeAdLayout);

                    ImageView iconView = nativeAdLayout.findViewById(R.id.native_ad_icon);
                    TextView title = nativeAdLayout.findViewById(R.id.native_ad_title);
                    TextView body = nativeAdLayout.findViewById(R.id.native_ad_body);
                    Button btnCallToAction = nativeAdLayout.findViewById(R.id.native_ad_call_to_action);

                    btnCallToAction.setText(nativeAdLoader.currentOffer.getCallToAction());
                    title.setText(nativeAdLoader.currentOffer.getTitle());
                    body.setText(nativeAdLoader.currentOffer.getBody());

                    nativeAdLoader.loadBanner(nativeAdLoader.currentOffer.getIconUrl(), iconView);

                    nativeAdLoader.bindButton(btnCallToAction);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onImageSelected(String filePath)
            {
            }

            @Override
            public void onImageOpened(String filePath)
            {
            }
        });

        // The listener is set before the fetch starts. The pool executor runs the fetch in
        // parallel with other tasks rather than on AsyncTask's default serial queue.
        new NativeAdLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used to start PasteActivity. The outline is cleared whatever
        // the result code, so the user comes back to the same image with a fresh outline.
        if (requestCode == 1)
        {
            try
            {
                if (cutterView != null)
                {
                    cutterView.clear();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_paste);
        Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));
        adContainer = findViewById(R.id.adview);
        loadNativeAd("1");
        mainView = findViewById(R.id.mainview);
        imageContainer = findViewById(R.id.mainviewp);
        cutterView = new CustomCutterView(this);
        cutButton = findViewById(R.id.cut);
        resetButton = findViewById(R.id.reset);

        ImageView cutImgView = cutButton.findViewById(R.id.imgeditor);
        TextView cutTxt = cutButton.findViewById(R.id.txteditor);
        cutImgView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cut));
        cutTxt.setText("Cut");

        try
        {
            // The dialog cannot be cancelled; SaveBitmapTask shows it for the length of the save.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        cutButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Fewer than 13 points shows a hint instead. If the image has not loaded yet, the
                // click does nothing.
                if ((cutterView.getDrawPoints() != null) && (cutterView.getDrawPoints().size() > 12))
                {
                    if (scaledBitmap != null)
                    {
                        try
                        {
                            new SaveBitmapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                } else
                {
                    try
                    {
                        Toast.makeText(CutPasteActivity.this, "Please select a crop region", Toast.LENGTH_SHORT).show();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The reset dialog is built once and shown again on each Reset press.
        resetDialog = new AlertDialog.Builder(CutPasteActivity.this).create();
        resetDialog.setCancelable(false);

        resetDialog.setMessage("Do you want to reset ?");
        resetDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                if (cutterView != null)
                {
                    try
                    {
                        // clear also reopens a closed outline, so a new one can be traced.
                        cutterView.clear();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        resetDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetDialog.show();
            }
        });

        ImageView resetImgView = resetButton.findViewById(R.id.imgeditor);
        TextView resetTxt = resetButton.findViewById(R.id.txteditor);
        resetImgView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_reset));
        resetTxt.setText("Reset");

        // The container's measured size is only known after layout. The listener removes itself on
        // its first call, and imageLoaded keeps loadImage from running twice.
        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!imageLoaded)
                {
                    imageLoaded = true;
                    loadImage(getIntent().getStringExtra("path"), imageContainer.getMeasuredWidth(), imageContainer.getMeasuredHeight());
                    try
                    {
                        Toast.makeText(CutPasteActivity.this, "Please select a crop region", Toast.LENGTH_SHORT).show();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes the activity but still lets the superclass handle the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Runs fetchOffers off the UI thread. Failures are only printed, and no result is returned.
     */
    private class NativeAdLoadTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                if (nativeAdLoader != null)
                {
                    nativeAdLoader.fetchOffers();
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background save. Any
     * exception during the save becomes false, and then only the dialog is dismissed.
     */
    private class SaveBitmapTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... voids) {
            try {
                saveBitmap(scaledBitmap);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);

            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (saved) {
                try {
                    // closePath appends the first point so the outline sent ends where it began.
                    // If a touch already closed it, the list ends with that point twice.
                    cutterView.closePath();
                    Intent intent = new Intent(CutPasteActivity.this, PasteActivity.class);
                    intent.putExtra("imagepath", savedPath);
                    // Point is Parcelable, so the list can travel as an intent extra.
                    intent.putParcelableArrayListExtra("points", cutterView.getDrawPoints());
                    // Request code 1 makes onActivityResult clear the outline when PasteActivity
                    // returns.
                    startActivityForResult(intent, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        protected void onPreExecute() {
            super.onPreExecute();

            try {
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
