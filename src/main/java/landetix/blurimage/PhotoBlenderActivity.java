/*
 * Overlays two user-picked photos in a square frame, a background layer and a semi-transparent
 * foreground layer, lets the user choose which layer is active and set its opacity, and saves the
 * blended frame as a PNG. Pictures arrive as GalleryActivity results and are decoded at a size
 * capped from the screen. The selector tiles, the layers' enabled flags and the two seek bars
 * together decide which layer a slider change reaches. Saving is a chain: the save button opens
 * SaveImage, its result supplies a name and path, the frame's drawing cache is built,
 * SaveImageTask writes it off the UI thread, and then BlurFinalActivity opens. Picked paths,
 * opacities and selection survive recreation through the saved-state bundle.
 */
package landetix.blurimage;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.github.chrisbanes.photoview.PhotoView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import landetix.blurimage.util.BitmapDecoder;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class PhotoBlenderActivity extends AppCompatActivity {

    /**
     * The frame whose drawing cache becomes the saved image, so everything drawn inside it, both
     * layers at their current alpha, is what gets written; onCreate makes it square at screen
     * width.
     */
    private RelativeLayout mainFrame;
    private PhotoView backgroundImage;
    /**
     * Foreground layer; it starts at alpha 0.6 and disabled, so slider changes ignore it until it
     * becomes the active layer.
     */
    private ImageViewZoom foregroundImage;
    /**
     * The pickers open the gallery; the selectors are the thumbnail tiles that switch the active
     * layer, and a selector's selected state is one of the two conditions a slider change checks
     * before touching alpha.
     */
    private View backgroundPicker, foregroundPicker, backgroundSelector, foregroundSelector, saveButton;
    private ImageView backgroundThumb, foregroundThumb;

    /**
     * Path strings of the shown images; only non-null paths are written to the saved-state bundle,
     * which is how recreation knows which layers to reload.
     */
    String backgroundPath = null, foregroundPath = null;

    private DiscreteSeekBar backgroundSeekBar, foregroundSeekBar;
    ProgressDialog progressDialog;
    /**
     * Filled from the SaveImage result before SaveImageTask runs; saveImage uses the name as the
     * display name and the path as file target or preferences key, and both are then passed on to
     * BlurFinalActivity.
     */
    String imageName = null, imagePath = null;
    private LinearLayout adView, adContainer;
    OfferLoader nativeAdLoader;

    /**
     * Holds file path to content URI string entries, written by saveImage on Android Q and later
     * or by the media scan callback on earlier versions.
     */
    private SharedPreferences prefs;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow closes the activity; the call still falls through to super for every
            // item.
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Three separate try blocks, so a failure in one group does not drop the keys of the
        // others; each group is stored only when its bar pair or path exists, and onCreate checks
        // the same keys before restoring.
        try {
            if( backgroundSeekBar != null && foregroundSeekBar != null) {
                outState.putInt("backgroundseekbar", backgroundSeekBar.getProgress());
                outState.putInt("foregroundseekbar", foregroundSeekBar.getProgress());
                // Visibility is stored as the raw View constant, VISIBLE or INVISIBLE, and passed
                // straight back to setVisibility on restore.
                outState.putInt("bseekbarstatus", backgroundSeekBar.getVisibility());
                outState.putInt("fseekbarstatus", foregroundSeekBar.getVisibility());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if( backgroundPath != null ) {
                outState.putString("lastbackgroundimg", backgroundPath);
                // The enabled flag and the selector state are saved together because the slider
                // listener needs both to be true before it changes this layer's alpha.
                outState.putBoolean("backgroundimgstatus", backgroundImage.isEnabled());
                outState.putBoolean("bgimageselect", backgroundSelector.isSelected());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if( foregroundPath != null ) {
                outState.putString("lastforegroundimg", foregroundPath);
                outState.putBoolean("foregroundimgstatus", foregroundImage.isEnabled());
                outState.putBoolean("fgimageselect", foregroundSelector.isSelected());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the frame's drawing cache as a PNG; the cache must already be built, which
     * onActivityResult does on the UI thread before starting SaveImageTask. On Android Q and later
     * the image goes through MediaStore, while earlier versions write straight to imagePath. An
     * IOException from either branch reaches the caller, and SaveImageTask turns it into a false
     * result.
     */
    private void saveImage() throws IOException {
        Uri uri = null;
        final Bitmap bm = mainFrame.getDrawingCache();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The image lands under Pictures/PhotoEditor/Blender/ on the primary external volume,
            // named by imageName.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PhotoEditor/Blender/");
            try {
                uri = getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                try (OutputStream outstream = getContentResolver().openOutputStream(uri)) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                    outstream.flush();
                }
                // The new content URI is stored under the imagePath key, the same key the pre-Q
                // scan callback uses, so both branches leave the same kind of path-to-URI entry;
                // commit() writes synchronously, which is acceptable on this worker thread.
                prefs.edit().putString(imagePath, uri.toString()).commit();
            } catch (IOException e) {
                e.printStackTrace();
                // If the insert succeeded but writing failed, the half-written MediaStore row is
                // deleted before rethrowing, so a failed save leaves no empty entry; errors during
                // that cleanup are only logged so the original exception still propagates.
                if (uri != null) {
                    try {
                        getContentResolver().delete(uri, null, null);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                throw e;
            }
        } else {
            // Before Q, imagePath is treated as a plain filesystem path; an error opening or
            // writing it throws out of saveImage.
            try (FileOutputStream outstream = new FileOutputStream(imagePath)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                outstream.flush();
            }
            // A failed scan request is only logged: the file is already written, so the save still
            // counts as successful.
            try {
                scanMediaFile(imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_blender);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Native ad container
        adContainer = findViewById(R.id.adview);
        // Ad slot "1" is requested first; the ad view appears only later, when the loader's
        // onOfferLoaded callback fires.
        setupNativeAd("1");
        mainFrame = findViewById(R.id.mainframe);
        backgroundImage = findViewById(R.id.backgroundimg);
        foregroundImage = findViewById(R.id.foregroundimg);
        // 0.6 matches the foreground bar's default of 60 set below, so the slider and the layer
        // start in step.
        foregroundImage.setAlpha(0.6f);
        foregroundImage.setEnabled(false);
        backgroundPicker = findViewById(R.id.background);
        foregroundPicker = findViewById(R.id.foreground);
        backgroundSelector = findViewById(R.id.backgroundimage);
        foregroundSelector = findViewById(R.id.foregroundimage);
        saveButton = findViewById(R.id.save);
        // The save tile has the same imgeditor and txteditor child ids as the selector tiles; here
        // its icon and label are filled in, while the selectors' imgeditor child becomes their
        // thumbnail below.
        ImageView img = saveButton.findViewById(R.id.imgeditor);
        TextView txt = saveButton.findViewById(R.id.txteditor);
        img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_save));
        txt.setText("Save");

        backgroundSeekBar = findViewById(R.id.backgroundseekbar);
        foregroundSeekBar = findViewById(R.id.foregroundseekbar);

        try {
            // If the dialog cannot be built, progressDialog stays null; the later show and dismiss
            // calls are wrapped in their own try blocks.
            progressDialog= new ProgressDialog(PhotoBlenderActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both bars span 0 to 100 and are read as percent opacity, so progress 60 becomes alpha
        // 0.6f in the listeners.
        backgroundSeekBar.setMax(100);
        backgroundSeekBar.setProgress(100);
        foregroundSeekBar.setMax(100);
        foregroundSeekBar.setProgress(60);

        backgroundThumb = backgroundSelector.findViewById(R.id.imgeditor);
        foregroundThumb = foregroundSelector.findViewById(R.id.imgeditor);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        // Height is set to the screen width to make the frame square: on a 1080-pixel-wide screen
        // it becomes 1080 by 1080.
        mainFrame.getLayoutParams().height = width;

        String path = getIntent().getStringExtra("path");

        // The intent's path becomes the initial background; if a saved bundle holds a background
        // path, the restore below replaces this image, its enabled flag and its selection.
        showBackgroundImage(path);

        if( savedInstanceState != null ) {
            try {
                if( savedInstanceState.getString("lastbackgroundimg") != null ) {
                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int minDim = Math.min(metrics.widthPixels, metrics.heightPixels);
                    // Decode cap: the shorter screen side divided by 0.55, e.g. 1080 / 0.55 =
                    // 1963.6, truncated to 1963 pixels on each side.
                    int maxDim = (int) (minDim / 0.55);
                    try {
                        backgroundPath = savedInstanceState.getString("lastbackgroundimg");
                        // Paths are parsed as URIs; a decoding failure is only logged, leaving the
                        // layer empty, while the alpha and thumbnail steps below still run.
                        backgroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(this, Uri.parse(savedInstanceState.getString("lastbackgroundimg")), maxDim, maxDim));
                        backgroundImage.setEnabled(savedInstanceState.getBoolean("backgroundimgstatus"));
                        backgroundSelector.setSelected(savedInstanceState.getBoolean("bgimageselect"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Alpha comes from the saved bar progress rather than from the bar itself,
                        // because the slider listeners are not attached yet; a saved 35 gives
                        // 0.35f.
                        backgroundImage.setAlpha(savedInstanceState.getInt("backgroundseekbar") / 100f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Clearing the placeholder background marks this slot as filled, which
                        // both the selector tap and the save check test.
                        backgroundThumb.setBackground(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Glide.with(PhotoBlenderActivity.this).load(savedInstanceState.getString("lastbackgroundimg")).apply(new RequestOptions().centerCrop()).into(backgroundThumb);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if( savedInstanceState.getString("lastforegroundimg") != null ) {
                    // The foreground uses MATRIX scaling, unlike the center-cropped background.
                    foregroundImage.setScaleType(ImageView.ScaleType.MATRIX);
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int minDim = Math.min(metrics.widthPixels, metrics.heightPixels);
                    int maxDim = (int) (minDim / 0.55);
                    try {
                        foregroundPath = savedInstanceState.getString("lastforegroundimg");
                        foregroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(this, Uri.parse(savedInstanceState.getString("lastforegroundimg")), maxDim, maxDim));
                        foregroundImage.setEnabled(savedInstanceState.getBoolean("foregroundimgstatus"));
                        foregroundSelector.setSelected(savedInstanceState.getBoolean("fgimageselect"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        foregroundImage.setAlpha(savedInstanceState.getInt("foregroundseekbar") / 100f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        foregroundThumb.setBackground(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Glide.with(PhotoBlenderActivity.this).load(savedInstanceState.getString("lastforegroundimg")).apply(new RequestOptions().centerCrop()).into(foregroundThumb);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // With no saved bar settings both bars keep their defaults of 100 and 60 and their
            // current visibility; otherwise all four saved bar settings are restored together.
            if( savedInstanceState != null && savedInstanceState.containsKey("backgroundseekbar") ) {
                try {
                    // These setProgress calls run before the listeners below are attached, so they
                    // move the bars without touching either layer's alpha.
                    backgroundSeekBar.setProgress(savedInstanceState.getInt("backgroundseekbar"));
                    foregroundSeekBar.setProgress(savedInstanceState.getInt("foregroundseekbar"));
                    backgroundSeekBar.setVisibility(savedInstanceState.getInt("bseekbarstatus"));
                    foregroundSeekBar.setVisibility(savedInstanceState.getInt("fseekbarstatus"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        backgroundPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoBlenderActivity.this, GalleryActivity.class);
                intent.putExtra("from", "photoblenderB");
                // Both pickers use request code 1; the "from" extra tells the gallery which layer
                // is meant, and the result code it returns, 1 for background and 2 for foreground,
                // is what onActivityResult branches on.
                startActivityForResult(intent, 1);
            }
        });

        foregroundPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoBlenderActivity.this, GalleryActivity.class);
                intent.putExtra("from", "photoblenderF");
                startActivityForResult(intent, 1);
            }
        });

        backgroundSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap acts only once this thumbnail's placeholder has been cleared by loading
                // an image; it then shows this layer's bar, hides the other, and moves both the
                // enabled flag and the selection to this layer.
                if( backgroundThumb.getBackground() == null ) {
                    try {
                        backgroundSeekBar.setVisibility(View.VISIBLE);
                        foregroundSeekBar.setVisibility(View.INVISIBLE);
                        backgroundImage.setEnabled(true);
                        foregroundImage.setEnabled(false);
                        foregroundSelector.setSelected(false);
                        backgroundSelector.setSelected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        foregroundSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the background selector: shows the foreground bar and gives the
                // foreground both the enabled flag and the selection.
                if( foregroundThumb.getBackground() == null ) {
                    try {
                        backgroundSeekBar.setVisibility(View.INVISIBLE);
                        foregroundSeekBar.setVisibility(View.VISIBLE);
                        foregroundImage.setEnabled(true);
                        backgroundImage.setEnabled(false);
                        backgroundSelector.setSelected(false);
                        foregroundSelector.setSelected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        backgroundSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                try {
                    // Both conditions must hold, so a bar change for a layer that is not both
                    // selected and enabled is ignored; at progress 100 the background is fully
                    // opaque.
                    if (backgroundSelector.isSelected() && backgroundImage.isEnabled()) {
                        backgroundImage.setAlpha(value / 100f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        foregroundSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                try {
                    // Same gate for the foreground; e.g. dragging to 25 sets alpha 0.25f only
                    // while the foreground is selected and enabled.
                    if (foregroundSelector.isSelected() && foregroundImage.isEnabled()) {
                        foregroundImage.setAlpha(value / 100f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // A thumbnail still showing its placeholder background means no image was picked
                    if (backgroundThumb != null && backgroundThumb.getBackground() != null) {
                        Toast.makeText(PhotoBlenderActivity.this, "Please select images", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The SaveImage screen returns a name and path under request code 2; the actual
                // write starts from onActivityResult, not here.
                Intent intent = new Intent(PhotoBlenderActivity.this, SaveImage.class);
                intent.putExtra("from", "blender");
                startActivityForResult(intent, 2);
            }
        });
    }

    private void showBackgroundImage(String path) {
        // A null or empty path leaves the background empty and its thumbnail placeholder in place,
        // so selecting the background and saving stay blocked until one is picked.
        if( path != null && path.length() > 0 ) {
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int minDim = Math.min(metrics.widthPixels, metrics.heightPixels);
            int maxDim = (int) (minDim / 0.55);
            try {
                // Same sequence as the background branch of onActivityResult: record the path,
                // show only the background bar, enable the background, and hand the selection to
                // it.
                backgroundPath = path;
                backgroundSeekBar.setVisibility(View.VISIBLE);
                foregroundSeekBar.setVisibility(View.INVISIBLE);
                backgroundImage.setEnabled(true);
                backgroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(PhotoBlenderActivity.this, Uri.parse(path), maxDim, maxDim));
                foregroundImage.setEnabled(false);
                foregroundSelector.setSelected(false);
                backgroundSelector.setSelected(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                backgroundThumb.setBackground(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The thumbnail is loaded from the same path string and center-cropped into the tile.
            Glide.with(PhotoBlenderActivity.this).load(path).apply(new RequestOptions().centerCrop()).into(backgroundThumb);
        }
    }

    /**
     * Creates the offer loader, fills the ad container only from the onOfferLoaded callback, and
     * starts the offer fetch on the thread pool.
     */
    void setupNativeAd(String slotId) {
        nativeAdLoader = new OfferLoader(this, slotId);
        // The other listener callbacks are empty; only onOfferLoaded acts.
        nativeAdLoader.setListener(new PhotoActionListener() {
            @Override
            public void onImageOpened(String filePath) {

            }

            @Override
            public void onImageSelected(String folderPath) {

            }
            @Override
            public void onImagePicked(String filePath) {
            }
            @Override
            public void onOfferLoaded(String message) {
                try {
                    LayoutInflater inflater = LayoutInflater.from(PhotoBlenderActivity.this);
                    // Inflate the Ad Container
                    adView = (LinearLayout) inflater.inflate(R.layout.customnativesmallxml, adContainer, false);
                    // Add the Ad view into the Ad Container.
                    adContainer.addView(adView);
                    // Icon view
                    ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                    // Title view
                    TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                    // Text view
                    TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                    // Ad Call to Action (CTA) button
                    Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
                    // Apply the values
                    nativeAdCallToAction.setText(nativeAdLoader.currentOffer.callToAction);
                    // Fields are read from currentOffer when the callback runs; a missing offer or
                    // view throws and is only logged, which can leave the already-added ad view
                    // partly filled.
                    nativeAdTitle.setText(nativeAdLoader.currentOffer.title);
                    nativeAdBody.setText(nativeAdLoader.currentOffer.body);
                    nativeAdLoader.loadBanner(nativeAdLoader.currentOffer.iconUrl, nativeAdIcon);
                    // Registers the click events
                    nativeAdLoader.bindButton(nativeAdCallToAction);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onImageRenamed(String filePath) {
            }
            @Override
            public void onImageDeleted(String filePath) {
            }
        });
        // The thread pool executor is used instead of the default serial one, so the fetch does
        // not queue behind other AsyncTasks or hold them up, SaveImageTask included.
        new LoadNativeAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only fetches; nothing is posted back from this task, and the result reaches the UI through
     * the listener set in setupNativeAd.
     */
    private class LoadNativeAdTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            try {
                if( nativeAdLoader != null ) {
                    nativeAdLoader.fetchOffers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    void scanMediaFile(String photoPath) {
        // The scan runs asynchronously; its callback records the path-to-URI entry in prefs only
        // when the scanner returned a URI, matching what saveImage stores on Q and later.
        MediaScannerConnection.scanFile(this, new String[]{photoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null) {
                    prefs.edit().putString(path, uri.toString()).commit();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is the gallery: result code 1 fills the background and 2 the foreground, while
        // any other code, a cancel included, changes nothing.
        if (requestCode == 1) {
            if (resultCode == 1 && data != null) {
                try {
                    if (data.hasExtra("path") && data.getStringExtra("path") != null) {
                        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int minDim = Math.min(metrics.widthPixels, metrics.heightPixels);
                        int maxDim = (int) (minDim / 0.55);
                        try {
                            backgroundPath = data.getStringExtra("path");
                            backgroundSeekBar.setVisibility(View.VISIBLE);
                            foregroundSeekBar.setVisibility(View.INVISIBLE);
                            backgroundImage.setEnabled(true);
                            backgroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(PhotoBlenderActivity.this, Uri.parse(data.getStringExtra("path")), maxDim, maxDim));
                            foregroundImage.setEnabled(false);
                            foregroundSelector.setSelected(false);
                            backgroundSelector.setSelected(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            backgroundThumb.setBackground(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Glide.with(PhotoBlenderActivity.this).load(data.getStringExtra("path")).apply(new RequestOptions().centerCrop()).into(backgroundThumb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == 2 && data != null) {
                try {
                    if (data.hasExtra("path") && data.getStringExtra("path") != null) {
                        // Mirror of the background branch: the foreground gets MATRIX scaling, its
                        // bar is shown, and it takes the enabled flag and the selection from the
                        // background.
                        foregroundImage.setScaleType(ImageView.ScaleType.MATRIX);
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int minDim = Math.min(metrics.widthPixels, metrics.heightPixels);
                        int maxDim = (int) (minDim / 0.55);
                        try {
                            foregroundPath = data.getStringExtra("path");
                            backgroundSeekBar.setVisibility(View.INVISIBLE);
                            foregroundSeekBar.setVisibility(View.VISIBLE);
                            foregroundImage.setEnabled(true);
                            foregroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(PhotoBlenderActivity.this, Uri.parse(data.getStringExtra("path")), maxDim, maxDim));
                            backgroundImage.setEnabled(false);
                            backgroundSelector.setSelected(false);
                            foregroundSelector.setSelected(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            foregroundThumb.setBackground(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Glide.with(PhotoBlenderActivity.this).load(data.getStringExtra("path")).apply(new RequestOptions().centerCrop()).into(foregroundThumb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2) {
            // Request 2 is the SaveImage screen; only result code 1 starts a save, using the name
            // and path it returned.
            if (resultCode == 1) {
                try {
                    imageName = data.getStringExtra("imagename");
                    imagePath = data.getStringExtra("imagepath");
                    if (mainFrame != null) {
                        // The cache is enabled and built here on the UI thread, so saveImage on
                        // the worker thread only reads the finished bitmap; onPostExecute disables
                        // it again.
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
    }

    /**
     * Shows a progress dialog, runs saveImage off the UI thread, and reports the outcome back on
     * the UI thread.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog was made non-cancelable in onCreate, so the user waits until
                // onPostExecute dismisses it.
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                saveImage();
            } catch (Exception e) {
                // Any exception from saveImage, the rethrown IOException included, becomes false:
                // the dialog closes with no toast and no navigation.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Disabling the cache discards the bitmap built for this save; the next save
                // builds it again in onActivityResult.
                mainFrame.setDrawingCacheEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result) {
                try {
                    Toast.makeText(PhotoBlenderActivity.this, "Image saved successfully", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // On success, the same name and path go on to BlurFinalActivity.
                    Intent intent = new Intent(PhotoBlenderActivity.this, BlurFinalActivity.class);
                    intent.putExtra("imagename", imageName);
                    intent.putExtra("imagepath", imagePath);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
