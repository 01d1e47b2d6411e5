/*
 * Cuts an image along a traced outline and lays the cut piece over a background the user picks,
 * then saves the combined view as a PNG. onCreate restores any saved layer state, then
 * applyPathMask loads the "imagepath" extra, masks it with the "points" outline and hands the
 * result to showCutResult, which shows it as the foreground layer. The background tab image comes
 * from GalleryActivity (request 1), and the save button opens SaveImage (request 2), whose result
 * supplies the output name and path. onActivityResult then builds mainFrame's drawing cache, and
 * SaveImageTask writes that cache through writeCutImageToDisk before opening BlurFinalActivity.
 * The layer paths, seekbar values, enabled flags and tab selection go into the saved-instance
 * Bundle, and onCreate reads them back under the same keys.
 */
package landetix.blurimage.cutpaste;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.github.chrisbanes.photoview.PhotoView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import landetix.blurimage.BlurFinalActivity;
import landetix.blurimage.GalleryActivity;
import landetix.blurimage.ImageViewZoom;
import landetix.blurimage.OfferLoader;
import landetix.blurimage.PhotoActionListener;
import landetix.blurimage.R;
import landetix.blurimage.SaveImage;
import landetix.blurimage.util.BitmapDecoder;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class PasteActivity extends AppCompatActivity {

    /**
     * Its height is forced to the screen width in onCreate, so the editing area is a square as
     * wide as the screen.
     */
    private RelativeLayout parentFrame;
    /**
     * Its drawing cache is what gets saved, so whatever is drawn inside it, both layers included,
     * ends up in the PNG.
     */
    private RelativeLayout mainFrame;

    private PhotoView backgroundImage;
    private ImageViewZoom foregroundImage;
    private View backgroundPanel;
    private View backgroundTab;
    private View foregroundTab;

    private DiscreteSeekBar backgroundSeekBar;
    private DiscreteSeekBar foregroundSeekBar;

    private ImageView backgroundEditor;
    private ImageView foregroundEditor;

    private View saveButton;
    private LinearLayout adContainer;

    /**
     * onSaveInstanceState writes a layer's state only when its path here is non-null, so these
     * fields decide what survives recreation.
     */
    String backgroundImagePath = null;
    String foregroundImagePath = null;
    /**
     * Both are set only from the SaveImage result (request 2) and are later passed on to
     * BlurFinalActivity.
     */
    String imageName = null;
    String imagePath = null;

    ProgressDialog progressDialog;
    /**
     * Holds the source image loaded by applyPathMask, which is the image being cut.
     */
    Bitmap backgroundBitmap = null;
    /**
     * Same width, height and config as backgroundBitmap, and transparent outside the traced
     * outline once applyPathMask has drawn into it.
     */
    Bitmap resultBitmap = null;

    private ArrayList<Point> touchPoints;
    private SharedPreferences preferences;
    private LinearLayout adView;
    /**
     * Created in loadNativeAd; NativeAdLoadTask and the offer listener both read it.
     */
    OfferLoader nativeAdLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paste);
        Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        adContainer = findViewById(R.id.adview);
        // Starts the offer fetch right away, so it runs in parallel with the rest of the setup.
        loadNativeAd("1");

        mainFrame = findViewById(R.id.mainframe);
        parentFrame = findViewById(R.id.parentframe);
        backgroundImage = findViewById(R.id.backgroundimg);
        foregroundImage = findViewById(R.id.foregroundimg);
        // The foreground layer stays disabled until showCutResult or a foreground tab click
        // enables it.
        foregroundImage.setEnabled(false);
        backgroundPanel = findViewById(R.id.background);
        backgroundTab = findViewById(R.id.backgroundimage);
        foregroundTab = findViewById(R.id.foregroundimage);

        backgroundSeekBar = findViewById(R.id.backgroundseekbar);
        foregroundSeekBar = findViewById(R.id.foregroundseekbar);

        try {
            // The dialog cannot be dismissed by the user, and SaveImageTask shows and hides it
            // around the write.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both bars run from 0 to 100, and a value is divided by 100 to get the view alpha.
        // Starting at 100 means fully opaque, and 55 would give an alpha of 0.55.
        backgroundSeekBar.setMax(100);
        backgroundSeekBar.setProgress(100);
        foregroundSeekBar.setMax(100);
        foregroundSeekBar.setProgress(100);

        // Both tabs contain a view with the same id, so each lookup is scoped to its own tab.
        backgroundEditor = backgroundTab.findViewById(R.id.imgeditor);
        foregroundEditor = foregroundTab.findViewById(R.id.imgeditor);

        saveButton = findViewById(R.id.save);
        ImageView saveImageView = saveButton.findViewById(R.id.imgeditor);
        TextView saveTxtView = saveButton.findViewById(R.id.txteditor);


        saveImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_save));
        saveTxtView.setText("Save");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The placeholder background stays on the tab until a background image is chosen
                    if (backgroundEditor != null && backgroundEditor.getBackground() != null) {
                        Toast.makeText(PasteActivity.this, "Please add background image", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result comes back in onActivityResult with request code 2. It only leads to
                // a save when resultCode is 1 and the extras carry "imagename" and "imagepath".
                Intent intent = new Intent(PasteActivity.this, SaveImage.class);
                intent.putExtra("from", "cutpaste");
                startActivityForResult(intent, 2);
            }
        });

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // For a screen 1080 pixels wide, the parent frame becomes 1080 pixels tall.
        parentFrame.getLayoutParams().height = displayMetrics.widthPixels;

        try {
            // Restores the background layer only if a background path was saved, which happens
            // only after the gallery returned one.
            if (savedInstanceState != null && savedInstanceState.getString("lastbackgroundimg") != null) {

                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The decode size is the shorter screen side divided by 0.55. For 1080 this gives
                // (int) 1963.6 = 1963, so the image is decoded larger than the square frame.
                int wh = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                wh = (int) (wh / 0.55);

                try {
                    backgroundImagePath = savedInstanceState.getString("lastbackgroundimg");
                    backgroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(this, Uri.parse(savedInstanceState.getString("lastbackgroundimg")), wh, wh));
                    // Restores which layer was active, so the seekbar listeners act on the same
                    // layer as before recreation.
                    backgroundImage.setEnabled(savedInstanceState.getBoolean("backgroundimgstatus"));
                    backgroundTab.setSelected(savedInstanceState.getBoolean("bgimageselect"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    try {
                        // A missing key defaults to 0, which would make the layer fully
                        // transparent. The key is written whenever both seekbars exist at save
                        // time.
                        backgroundImage.setAlpha(savedInstanceState.getInt("backgroundseekbar", 0) / 100.0F);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Clearing the placeholder background marks the tab as holding an image.
                        // The tab click handlers and the save button both test for this.
                        backgroundEditor.setBackground(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Glide.with(this).load(savedInstanceState.getString("lastbackgroundimg")).apply(new RequestOptions().centerCrop()).into(backgroundEditor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (savedInstanceState != null) {
                // Mirrors the background restore, except that the foreground keeps a MATRIX scale
                // type so the zoom view controls its transform.
                if (savedInstanceState.getString("lastforegroundimg") != null) {
                    foregroundImage.setScaleType(ImageView.ScaleType.MATRIX);
                    int wh = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    wh = (int) (wh / 0.55);
                    try {
                        foregroundImagePath = savedInstanceState.getString("lastforegroundimg");
                        foregroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(this, Uri.parse(savedInstanceState.getString("lastforegroundimg")), wh, wh));
                        foregroundImage.setEnabled(savedInstanceState.getBoolean("foregroundimgstatus"));
                        foregroundTab.setSelected(savedInstanceState.getBoolean("fgimageselect"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        try {
                            foregroundImage.setAlpha(savedInstanceState.getInt("foregroundseekbar", 0) / 100.0F);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            foregroundEditor.setBackground(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Glide.with(this).load(savedInstanceState.getString("lastforegroundimg")).apply(new RequestOptions().centerCrop()).into(foregroundEditor);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            if (savedInstanceState != null) {
                // A saved background progress of 0 is treated the same as no saved state, so in
                // that case none of the four values below are restored.
                if (savedInstanceState.getInt("backgroundseekbar", 0) != 0) {
                    try {
                        backgroundSeekBar.setProgress(savedInstanceState.getInt("backgroundseekbar"));
                        foregroundSeekBar.setProgress(savedInstanceState.getInt("foregroundseekbar"));
                        // The saved values are the raw View visibility constants from
                        // getVisibility, so they can be passed straight back.
                        backgroundSeekBar.setVisibility(savedInstanceState.getInt("bseekbarstatus"));
                        foregroundSeekBar.setVisibility(savedInstanceState.getInt("fseekbarstatus"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tapping the panel picks a new background. The "cutpasteB" extra is sent to
        // GalleryActivity, and the reply is handled under request code 1.
        backgroundPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PasteActivity.this, GalleryActivity.class);
                intent.putExtra("from", "cutpasteB");
                startActivityForResult(intent, 1);
            }
        });

        backgroundTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching tabs only works once an image has replaced the placeholder background.
                // It then shows this layer's seekbar and makes this layer the only enabled and
                // selected one.
                if (backgroundEditor.getBackground() == null) {
                    try {
                        backgroundSeekBar.setVisibility(View.VISIBLE);
                        foregroundSeekBar.setVisibility(View.INVISIBLE);
                        backgroundImage.setEnabled(true);
                        foregroundImage.setEnabled(false);
                        foregroundTab.setSelected(false);
                        backgroundTab.setSelected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        foregroundTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (foregroundEditor.getBackground() == null) {
                    try {
                        backgroundSeekBar.setVisibility(View.INVISIBLE);
                        foregroundSeekBar.setVisibility(View.VISIBLE);
                        foregroundImage.setEnabled(true);
                        backgroundImage.setEnabled(false);
                        backgroundTab.setSelected(false);
                        foregroundTab.setSelected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // A change only applies when this tab is selected and its image is enabled. Both
        // conditions are needed, so moving a hidden bar leaves the layers unchanged.
        backgroundSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                try {
                    if (backgroundTab.isSelected()) {
                        if (backgroundImage.isEnabled()) {
                            backgroundImage.setAlpha(value / 100.0F);
                        }
                    }
                } catch (Exception e) {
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

        // Works the same way for the foreground, changing its alpha only while the foreground tab
        // is selected and its view is enabled.
        foregroundSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                try {
                    if (foregroundTab.isSelected()) {
                        if (foregroundImage.isEnabled()) {
                            foregroundImage.setAlpha(value / 100.0F);
                        }
                    }
                } catch (Exception e) {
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

        // This try only covers starting the load. The masking itself runs later, inside the Glide
        // callback.
        try {
            applyPathMask(getIntent().getStringExtra("imagepath"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Glide loads the image without a target size and calls onResourceReady on the main thread.
     * Until then resultBitmap and touchPoints stay null and the foreground shows nothing.
     */
    private void applyPathMask(String imagePath) {
        Glide.with(this).asBitmap().load(imagePath).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                backgroundBitmap = bitmap;
                // The canvas has the same size as the loaded image, so the point coordinates and
                // the bitmap pixels line up one to one.
                resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                        backgroundBitmap.getHeight(), backgroundBitmap.getConfig());
                Canvas mCanvas = new Canvas(resultBitmap);
                Paint mPaint = new Paint();
                mPaint.setAntiAlias(true);
                Path mPath = new Path();

                // The launching intent must carry the "points" list as well as "imagepath". Every
                // point is used in list order.
                touchPoints = getIntent().getParcelableArrayListExtra("points");
                // The outline starts at the first traced point and closes back there when filled.
                // Points are used as pixel coordinates of the loaded bitmap, since the canvas has
                // the same size.
                for (int i = 0; i < touchPoints.size(); i++) {
                    // Only the first point starts the path, and each later point adds a straight
                    // segment from the previous one.
                    if (i == 0) {
                        mPath.moveTo(touchPoints.get(i).x, touchPoints.get(i).y);
                    } else {
                        mPath.lineTo(touchPoints.get(i).x, touchPoints.get(i).y);
                    }
                }

                // Draw the traced outline, then keep only the part of the image inside it
                mCanvas.drawPath(mPath, mPaint);
                // SRC_IN keeps source pixels only where the destination already has alpha. The
                // path was filled with the Paint's default opaque fill, so the image survives only
                // inside the outline.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                mCanvas.drawBitmap(backgroundBitmap, 0, 0, mPaint);

                // Called from the Glide callback, so resultBitmap is complete before it is shown.
                showCutResult();
            }
        });
    }

    /**
     * Runs fetchOffers on the thread pool and swallows any failure. Any visible result goes
     * through the listener set in loadNativeAd.
     */
    private class NativeAdLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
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
     * Shows the dialog before the write, writes the cached view on a pool thread, then dismisses
     * the dialog and reports the outcome. Any exception from the write counts as a failure.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                writeCutImageToDisk();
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
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The cache was enabled in onActivityResult only for this save, so it is turned
                // off on both success and failure.
                mainFrame.setDrawingCacheEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // On failure the dialog closes without any message, and the user stays on this screen.
            if (success) {
                try {
                    Toast.makeText(PasteActivity.this, "Image saved successfully", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // BlurFinalActivity receives the same name and path that SaveImage returned.
                    Intent intent = new Intent(PasteActivity.this, BlurFinalActivity.class);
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
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void writeCutImageToDisk() throws IOException {
        // This needs the cache that onActivityResult built on the main thread before starting the
        // task, since this code reads it from a background thread.
        Bitmap screenshot = mainFrame.getDrawingCache();
        // From Android Q onward the image goes through MediaStore under
        // Pictures/PhotoEditor/CutPaste/. Older versions write straight to imagePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri insertedUri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/PhotoEditor/CutPaste/");
                insertedUri = getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                try (OutputStream imageoutput = getContentResolver().openOutputStream(insertedUri)) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, imageoutput);
                    imageoutput.flush();
                }
                // Stores the new content URI in preferences with imagePath as the key. This is the
                // same key scheme that scanMediaFile uses on older versions.
                preferences.edit().putString(imagePath, insertedUri.toString()).commit();
            } catch (IOException e) {
                e.printStackTrace();
                // If insert succeeded but writing failed, the new MediaStore row is deleted so no
                // empty image is left behind. The IOException then reaches SaveImageTask.
                if (insertedUri != null) {
                    try {
                        getContentResolver().delete(insertedUri, null, null);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                throw e;
            }
        } else {
            // Writes to the file path that SaveImage returned. An IOException passes through to
            // SaveImageTask, which reports it as a failure.
            try (FileOutputStream fileOutputStream = new FileOutputStream(imagePath)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
            }
            try {
                // A scan failure is only logged, so the save still counts as successful.
                scanMediaFile(imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the cut the active foreground layer and shows it both in the layer view and as the tab
     * thumbnail. Clearing the tab's placeholder background also lets the foreground tab respond to
     * clicks.
     */
    private void showCutResult() {
        try {
            foregroundImage.setScaleType(ImageView.ScaleType.MATRIX);
            try {
                // This copies the imagePath field, which only the save result (request 2) assigns,
                // not the path the cut was loaded from.
                foregroundImagePath = imagePath;
                backgroundSeekBar.setVisibility(View.INVISIBLE);
                foregroundSeekBar.setVisibility(View.VISIBLE);
                foregroundImage.setEnabled(true);
                foregroundImage.setImageBitmap(resultBitmap);
                backgroundImage.setEnabled(false);
                backgroundTab.setSelected(false);
                foregroundTab.setSelected(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                foregroundEditor.setBackground(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // FIT_CENTER shows the whole cut in the thumbnail, while the other thumbnails use
            // centerCrop.
            foregroundEditor.setScaleType(ImageView.ScaleType.FIT_CENTER);
            foregroundEditor.setImageBitmap(resultBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // GalleryActivity signals success with resultCode 1 rather than RESULT_OK. Without a
        // non-null "path" extra, nothing changes.
        if (requestCode == 1) {
            try {
                if (resultCode == 1 && data != null && data.hasExtra("path") && data.getStringExtra("path") != null) {

                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int wh = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    // Uses the same decode size as the restore path in onCreate, for example 1963
                    // on a screen whose shorter side is 1080.
                    wh = (int) (wh / 0.55);

                    try {
                        backgroundImagePath = data.getStringExtra("path");
                        backgroundSeekBar.setVisibility(View.VISIBLE);
                        foregroundSeekBar.setVisibility(View.INVISIBLE);
                        backgroundImage.setEnabled(true);
                        // The background is decoded for the layer view, and the same path is
                        // loaded again by Glide below as the tab thumbnail.
                        backgroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(this, Uri.parse(data.getStringExtra("path")), wh, wh));
                        foregroundImage.setEnabled(false);
                        foregroundTab.setSelected(false);
                        backgroundTab.setSelected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        backgroundEditor.setBackground(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Selecting a background also activates the background tab and its seekbar,
                    // just as a click on that tab would.
                    Glide.with(this).load(data.getStringExtra("path")).apply(new RequestOptions().centerCrop()).into(backgroundEditor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == 1) {
            try {
                // SaveImage chooses the display name and target path, which writeCutImageToDisk
                // and BlurFinalActivity then use.
                imageName = data.getStringExtra("imagename");
                imagePath = data.getStringExtra("imagepath");
                if (mainFrame != null) {
                    // The cache is built here on the main thread, before the background task reads
                    // it. If mainFrame is null, nothing is saved.
                    mainFrame.setDrawingCacheEnabled(true);
                    mainFrame.buildDrawingCache();
                    try {
                        new SaveImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches offers off the main thread. Only onOfferLoaded acts: it inflates the small native
     * layout into adContainer and fills it from currentOffer.
     */
    void loadNativeAd(String slotId) {
        nativeAdLoader = new OfferLoader(this, slotId);
        nativeAdLoader.setListener(new PhotoActionListener() {
            @Override
            public void onImageSelected(String images) {
            }

            @Override
            public void onOfferLoaded(String imagePath) {
                try {
                    LayoutInflater inflater = LayoutInflater.from(PasteActivity.this);
                    // The layout is inflated without attaching it, then added by hand. Each call
                    // adds another view to adContainer.
                    adView = (LinearLayout) inflater.inflate(R.layout.customnativesmallxml, adContainer, false);
                    adContainer.addView(adView);
                    ImageView imageView = adView.findViewById(R.id.native_ad_icon);
                    TextView titleView = adView.findViewById(R.id.native_ad_title);
                    TextView body = adView.findViewById(R.id.native_ad_body);
                    Button button = adView.findViewById(R.id.native_ad_call_to_action);
                    // The text, icon and button all come from currentOffer, which is expected to
                    // be filled by the time this callback runs.
                    button.setText(nativeAdLoader.currentOffer.getCallToAction());
                    titleView.setText(nativeAdLoader.currentOffer.getTitle());
                    body.setText(nativeAdLoader.currentOffer.getBody());
                    nativeAdLoader.loadBanner(nativeAdLoader.currentOffer.getIcon(), imageView);
                    nativeAdLoader.bindButton(button);

                } catch (Exception e) {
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
            public void onImagePicked(String imagePath) {
            }

            @Override
            public void onImageOpened(String imagePath) {
            }
        });
        // The listener is set before the fetch starts, so a result can't arrive without a handler.
        new NativeAdLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void scanMediaFile(String path) {
        // No MIME type is given, so the scanner works it out from the file. The callback may run
        // after this method has returned.
        MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Preferences get an entry only when the scan produced a URI, keyed by the file
                // path just like the Q-branch entry.
                if (uri != null) {
                    preferences.edit().putString(path, uri.toString()).commit();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen, and the superclass still gets the event afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back by onCreate under the same name.
        super.onSaveInstanceState(outState);
        try {
            // The seekbar values and visibilities are saved together, so onCreate can restore all
            // four from one check.
            if (backgroundSeekBar != null && foregroundSeekBar != null) {
                outState.putInt("backgroundseekbar", backgroundSeekBar.getProgress());
                outState.putInt("foregroundseekbar", foregroundSeekBar.getProgress());
                outState.putInt("bseekbarstatus", backgroundSeekBar.getVisibility());
                outState.putInt("fseekbarstatus", foregroundSeekBar.getVisibility());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (backgroundImagePath != null) {
                outState.putString("lastbackgroundimg", backgroundImagePath);
                outState.putBoolean("backgroundimgstatus", backgroundImage.isEnabled());
                outState.putBoolean("bgimageselect", backgroundTab.isSelected());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Foreground state is saved only when foregroundImagePath is non-null, which depends
            // on the imagePath field at the time showCutResult ran.
            if (foregroundImagePath != null) {
                outState.putString("lastforegroundimg", foregroundImagePath);
                outState.putBoolean("foregroundimgstatus", foregroundImage.isEnabled());
                outState.putBoolean("fgimageselect", foregroundTab.isSelected());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
