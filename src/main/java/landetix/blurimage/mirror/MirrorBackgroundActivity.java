/*
 * Builds a two-layer picture: a foreground PhotoView filled with the bitmap at the "imagepath"
 * intent extra, and a background PhotoView filled with an image chosen on GalleryActivity (request
 * code 1). Two layer buttons pick the active layer. The active layer's PhotoView is enabled and
 * its seek bar is shown, and that seek bar sets the layer's alpha as progress/100. Save opens
 * SaveImage (request code 2); on result code 1 the drawing cache of mainFrame is built and written
 * as a PNG by SaveImageTask, then BlurFinalActivity is opened. onSaveInstanceState writes paths,
 * seek bar state and layer flags under string keys that onCreate reads back, and a small native
 * offer is loaded into adContainer.
 */
package landetix.blurimage.mirror;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import landetix.blurimage.BlurFinalActivity;
import landetix.blurimage.GalleryActivity;
import landetix.blurimage.PhotoActionListener;
import landetix.blurimage.R;
import landetix.blurimage.SaveImage;
import landetix.blurimage.OfferLoader;
import landetix.blurimage.util.BitmapDecoder;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class MirrorBackgroundActivity extends AppCompatActivity {
    /**
     * Frame whose drawing cache becomes the saved PNG; the cache is built in onActivityResult on
     * the main thread before SaveImageTask reads it on a worker thread.
     */
    private RelativeLayout mainFrame;
    /**
     * Its height is set to the screen width in onCreate, so the editing area is as tall as the
     * screen is wide.
     */
    private RelativeLayout parentFrame;
    private PhotoView backgroundImage;
    private PhotoView foregroundImage;
    private View backgroundButton;
    private View backgroundImageButton;
    private View foregroundImageButton;
    private DiscreteSeekBar backgroundSeekBar;
    private DiscreteSeekBar foregroundSeekBar;
    private View saveButton;
    private ImageView backgroundEditorIcon;
    private ImageView foregroundEditorIcon;
    /**
     * Each path stays null until that layer has received an image; onSaveInstanceState stores a
     * layer's state only when its path is non-null.
     */
    String backgroundPath = null, foregroundPath = null;

    /**
     * Target for the inflated native offer layout in loadAd.
     */
    private LinearLayout adContainer;
    private LinearLayout adView;
    OfferLoader adLoader;
    private SharedPreferences preferences;
    /**
     * Both come from the SaveImage result. imageName is the display name on Android 10 and later,
     * imagePath is the file written below Android 10, and imagePath is also the preferences key on
     * both branches; both are passed on to BlurFinalActivity.
     */
    String imageName = null, imagePath = null;


    /**
     * Holds the foreground bitmap delivered by Glide in loadBitmap; showBitmaps puts it into the
     * foreground PhotoView and its button icon.
     */
    Bitmap bitmap = null;

    /**
     * Created in onCreate, shown in SaveImageTask.onPreExecute and dismissed in onPostExecute; it
     * is not cancelable, so the user cannot close it while the save runs.
     */
    ProgressDialog progressDialog;

    /**
     * Loads asynchronously; this method returns at once, and the foreground only changes later
     * when Glide calls onResourceReady, which stores the bitmap and calls showBitmaps.
     */
    private void loadBitmap(String path) {
        Glide.with(MirrorBackgroundActivity.this).asBitmap().load(path)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        bitmap = resource;
                        showBitmaps();
                    }
                });
    }

    /**
     * Runs on a worker thread from SaveImageTask. It reads the drawing cache built before the task
     * started, and lets IOException escape so the task reports failure.
     */
    private void saveImage() throws IOException {
        Bitmap b = mainFrame.getDrawingCache();

        // MediaStore with RELATIVE_PATH is used from Android 10 (Q) on; older versions write
        // straight to the file path in imagePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            OutputStream out;
            Uri imageUri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);

                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // The picture lands under Pictures/PhotoEditor/Mirror/ on shared storage.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PhotoEditor/Mirror/");

                Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

                // The MediaStore row exists from this insert on, before any bytes are written;
                // that is why the catch block deletes it when writing fails.
                imageUri = getContentResolver().insert(collection, values);
                out = getContentResolver().openOutputStream(imageUri);
                try {
                    // Quality 100 is passed, although PNG compression ignores the quality value.
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                // Maps imagePath to the new content uri string; commit writes synchronously, which
                // is acceptable here because this runs off the main thread.
                preferences.edit().putString(imagePath, imageUri.toString()).commit();
            } catch (IOException e) {

                e.printStackTrace();
                // Removes the half-written entry so no empty image stays in the collection; a
                // failure of the delete is only logged.
                if (imageUri != null) {
                    try {
                        getContentResolver().delete(imageUri, null, null);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // Rethrown so SaveImageTask.doInBackground catches it and returns false.
                throw e;
            }
        } else {
            // try-with-resources closes the stream even if compress or flush throws, and that
            // exception then propagates out of saveImage.
            try (FileOutputStream output = new FileOutputStream(imagePath)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
            }
            // The file is already written at this point, so a failure to start the media scan is
            // only logged and the save still counts as successful.
            try {
                scanSavedFile(imagePath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Makes the foreground the active layer: its seek bar becomes visible and the background's
     * hidden, its PhotoView is enabled and the background's disabled, and the button selection
     * follows. It also sets foregroundPath from the intent so onSaveInstanceState will record the
     * foreground layer.
     */
    private void showBitmaps() {
        try {
            foregroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            try {
                foregroundPath = getIntent().getStringExtra("imagepath");
                backgroundSeekBar.setVisibility(View.INVISIBLE);
                foregroundSeekBar.setVisibility(View.VISIBLE);
                foregroundImage.setEnabled(true);
                foregroundImage.setImageBitmap(bitmap);
                backgroundImage.setEnabled(false);
                backgroundImageButton.setSelected(false);
                foregroundImageButton.setSelected(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Clearing this background is what unlocks foregroundImageButton, whose click
                // handler only acts while the icon's background is null.
                foregroundEditorIcon.setBackground(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            foregroundEditorIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            foregroundEditorIcon.setImageBitmap(bitmap);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The ad fetch runs on the thread pool. Of the listener callbacks, only onOfferLoaded does any
     * work: it fills the small native layout from adLoader.currentOffer. If the fetch or the
     * filling throws, the container stays empty.
     */
    void loadAd(String slotId) {
        // Created before the listener is set and before the fetch starts, so LoadAdTask always
        // sees a non-null loader from this call.
        adLoader = new OfferLoader(this, slotId);

        adLoader.setListener(new PhotoActionListener() {
            @Override
            public void onImageOpened(String filename) {
            }

            @Override
            public void onImagePicked(String filename) {
            }

            @Override
            public void onImageSelected(String filename) {
            }

            @Override
            public void onOfferLoaded(String filename) {
                // Fills the small native ad layout with the loaded offer
                try {
                    LayoutInflater inflater = LayoutInflater.from(MirrorBackgroundActivity.this);
                    // Inflated with attachToRoot false so the layout params come from adContainer,
                    // then added explicitly on the next line.
                    adView = (LinearLayout) inflater.inflate(R.layout.customnativesmallxml, adContainer, false);
                    adContainer.addView(adView);

                    ImageView adIcon = adView.findViewById(R.id.native_ad_icon);
                    TextView adTitle = adView.findViewById(R.id.native_ad_title);
                    TextView adBody = adView.findViewById(R.id.native_ad_body);

                    Button adCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
                    // currentOffer is read only inside onOfferLoaded, after a fetch has produced
                    // it; any null offer or missing view ends in the catch and leaves the
                    // container with the empty inflated layout.
                    adCallToAction.setText(adLoader.currentOffer.getCallToAction());


                    adTitle.setText(adLoader.currentOffer.getTitle());
                    adBody.setText(adLoader.currentOffer.getBody());

                    adLoader.loadBanner(adLoader.currentOffer.getIcon(), adIcon);
                    adLoader.bindButton(adCallToAction);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onImageRenamed(String filename) {
            }

            @Override
            public void onImageDeleted(String filename) {
            }
        });
        // THREAD_POOL_EXECUTOR lets the fetch run in parallel with other AsyncTasks, such as
        // SaveImageTask, instead of queuing on the serial default executor.
        new LoadAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Only doInBackground is overridden: the result is always null and nothing runs on the main
     * thread after it; fetch errors are logged and dropped.
     */
    private class LoadAdTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (adLoader != null) {
                    adLoader.fetchOffers();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Asks the media scanner to index the file written below Android 10; when the scan finishes,
     * the callback stores the content uri under the path, which matches the key scheme of the
     * Android 10 branch.
     */
    void scanSavedFile(String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Remembers the content uri under the saved file path
                if (uri != null) {
                    // The path given to the callback is the scanned path, here imagePath, so the
                    // preference key is the same one saveImage uses on newer versions; a null uri
                    // (scan failed) stores nothing.
                    preferences.edit().putString(path, uri.toString()).commit();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the background pick from GalleryActivity; success there is signalled
        // with result code 1, not RESULT_OK (which is -1).
        if (requestCode == 1) {

            try {
                if (resultCode == 1) {
                    if (data != null) {
                        // The extra must be present and non-null; otherwise nothing changes and
                        // the background keeps its current image.
                        if (data.hasExtra("path")) {
                            if (data.getStringExtra("path") != null) {

                                // CENTER_CROP makes the background fill the whole frame, while the
                                // foreground uses FIT_CENTER and shows the full image.
                                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                DisplayMetrics metrics = getResources().getDisplayMetrics();
                                int minSide = Math.min(metrics.widthPixels, metrics.heightPixels);
                                // Decode target is the shorter screen side divided by 0.55; for a
                                // 1080 x 1920 screen, 1080 / 0.55 = 1963.6, cast to 1963, so a
                                // 1963 x 1963 request.
                                int size = (int) (minSide / 0.55);
                                try {
                                    // Stored before decoding, so the path is kept for
                                    // onSaveInstanceState even if the decode below throws.
                                    backgroundPath = data.getStringExtra("path");
                                    backgroundSeekBar.setVisibility(View.VISIBLE);
                                    foregroundSeekBar.setVisibility(View.INVISIBLE);
                                    backgroundImage.setEnabled(true);
                                    backgroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(MirrorBackgroundActivity.this, Uri.parse(data.getStringExtra("path")), size, size));

                                    // Mirror of showBitmaps: the new background becomes the active
                                    // layer and the foreground is disabled and deselected.
                                    foregroundImage.setEnabled(false);
                                    foregroundImageButton.setSelected(false);
                                    backgroundImageButton.setSelected(true);

                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }

                                try {
                                    // Clearing the icon background unlocks backgroundImageButton,
                                    // whose click handler only acts while this background is null.
                                    backgroundEditorIcon.setBackground(null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Glide fills the button icon with a center-cropped thumbnail of
                                // the chosen image, separately from the full-size decode above.
                                Glide.with(this).load(data.getStringExtra("path")).apply(new RequestOptions().centerCrop()).into(backgroundEditorIcon);


                            }
                        }

                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        } else if (requestCode == 2) {
            // Request code 2 is SaveImage; data is not null-checked here, so a missing intent
            // throws and is only logged by the outer catch.
            if (resultCode == 1) {
                try {
                    imageName = data.getStringExtra("imagename");
                    imagePath = data.getStringExtra("imagepath");

                    if (mainFrame != null) {
                        // The cache has to be built on the main thread before the task starts,
                        // because saveImage reads it from a worker thread.
                        mainFrame.setDrawingCacheEnabled(true);
                        mainFrame.buildDrawingCache();

                        try {
                            // If mainFrame is null no task starts, so the dialog never shows and
                            // nothing is saved.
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
     * Shows the progress dialog, runs saveImage on the thread pool, then hides the dialog and,
     * only on success, shows a toast and opens BlurFinalActivity.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                saveImage();
            } catch (Exception exception) {
                // Any failure, including the IOException rethrown by saveImage, becomes false;
                // onPostExecute then only hides the dialog and shows no message.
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
                // Runs whatever the outcome, so the cache is released after a failed save too.
                mainFrame.setDrawingCacheEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (success) {
                try {
                    Toast.makeText(MirrorBackgroundActivity.this, "Image saved successfully", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The same name and path that were just saved are handed to BlurFinalActivity.
                    Intent intent = new Intent(MirrorBackgroundActivity.this, BlurFinalActivity.class);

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
                // onPreExecute runs on the main thread before doInBackground, so the dialog is up
                // for the whole save.
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror_background);

        Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));

        // Default shared preferences, where both save branches map the saved path to its content
        // uri.
        preferences = PreferenceManager.getDefaultSharedPreferences(MirrorBackgroundActivity.this);

        adContainer = findViewById(R.id.adview);

        // adContainer is looked up first because onOfferLoaded adds the offer layout into it.
        loadAd("1");

        mainFrame = findViewById(R.id.mainframe);
        parentFrame = findViewById(R.id.parentframe);
        backgroundImage = findViewById(R.id.backgroundimg);
        foregroundImage = findViewById(R.id.foregroundimg);
        // Stays disabled until showBitmaps enables it once Glide delivers the foreground bitmap.
        foregroundImage.setEnabled(false);
        backgroundButton = findViewById(R.id.background);
        backgroundImageButton = findViewById(R.id.backgroundimage);
        foregroundImageButton = findViewById(R.id.foregroundimage);
        backgroundSeekBar = findViewById(R.id.backgroundseekbar);
        foregroundSeekBar = findViewById(R.id.foregroundseekbar);
        saveButton = findViewById(R.id.save);
        // The save button and both layer buttons contain views with the same ids (imgeditor,
        // txteditor), so each lookup is scoped to its own button.
        ImageView saveButtonImage = saveButton.findViewById(R.id.imgeditor);
        TextView saveButtonText = saveButton.findViewById(R.id.txteditor);
        saveButtonImage.setImageDrawable(ContextCompat.getDrawable(MirrorBackgroundActivity.this, R.drawable.tickbutton));
        saveButtonText.setText("Save");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MirrorBackgroundActivity.this, SaveImage.class);
                intent.putExtra("from", "mirror");
                startActivityForResult(intent, 2);
            }
        });
        try {
            progressDialog = new ProgressDialog(MirrorBackgroundActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both bars run 0 to 100 and start at 100, which matches full opacity (alpha 1.0).
        backgroundSeekBar.setMax(100);
        backgroundSeekBar.setProgress(100);
        foregroundSeekBar.setMax(100);
        foregroundSeekBar.setProgress(100);
        backgroundEditorIcon = backgroundImageButton.findViewById(R.id.imgeditor);
        foregroundEditorIcon = foregroundImageButton.findViewById(R.id.imgeditor);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Makes the frame square with the screen width; for a 1080-pixel-wide screen the frame is
        // 1080 pixels high.
        parentFrame.getLayoutParams().height = metrics.widthPixels;

        // Restores the background layer only when onSaveInstanceState had a non-null
        // backgroundPath to store.
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.getString("lastbackgroundimg") != null) {

                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    int minSide = Math.min(metrics.widthPixels, metrics.heightPixels);
                    int size = (int) (minSide / 0.55);
                    try {
                        backgroundPath = savedInstanceState.getString("lastbackgroundimg");
                        backgroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(MirrorBackgroundActivity.this, Uri.parse(savedInstanceState.getString("lastbackgroundimg")), size, size));
                        backgroundImage.setEnabled(savedInstanceState.getBoolean("backgroundimgstatus"));
                        backgroundImageButton.setSelected(savedInstanceState.getBoolean("bgimageselect"));


                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    try {
                        // Alpha is the saved progress over 100, so a saved 40 gives 0.4.
                        backgroundImage.setAlpha(savedInstanceState.getInt("backgroundseekbar") / 100f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        backgroundEditorIcon.setBackground(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        Glide.with(this).load(savedInstanceState.getString("lastbackgroundimg")).apply(new RequestOptions().centerCrop()).into(backgroundEditorIcon);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }


        // The foreground restored here is later overwritten when loadBitmap's callback runs
        // showBitmaps, which also makes the foreground the active layer again.
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.getString("lastforegroundimg") != null) {

                    foregroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    int minSide = Math.min(metrics.widthPixels, metrics.heightPixels);
                    int size = (int) (minSide / 0.55);
                    try {
                        foregroundPath = savedInstanceState.getString("lastforegroundimg");
                        foregroundImage.setImageBitmap(BitmapDecoder.decodeBitmap(MirrorBackgroundActivity.this, Uri.parse(savedInstanceState.getString("lastforegroundimg")), size, size));
                        foregroundImage.setEnabled(savedInstanceState.getBoolean("foregroundimgstatus"));
                        foregroundImageButton.setSelected(savedInstanceState.getBoolean("fgimageselect"));


                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }


                    try {
                        foregroundImage.setAlpha(savedInstanceState.getInt("foregroundseekbar") / 100f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        foregroundEditorIcon.setBackground(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        Glide.with(this).load(savedInstanceState.getString("lastforegroundimg")).apply(new RequestOptions().centerCrop()).into(foregroundEditorIcon);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        try {
            if (savedInstanceState != null) {

                // A missing key and a saved background progress of exactly 0 both read as 0, and
                // in either case none of the four seek bar values is restored.
                if (savedInstanceState.getInt("backgroundseekbar", 0) != 0) {
                    try {
                        backgroundSeekBar.setProgress(savedInstanceState.getInt("backgroundseekbar"));
                        foregroundSeekBar.setProgress(savedInstanceState.getInt("foregroundseekbar"));
                        // The ints are the View visibility constants saved by onSaveInstanceState,
                        // so setVisibility gets back VISIBLE or INVISIBLE.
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

        // Opens the gallery with request code 1; the choice comes back through onActivityResult.
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MirrorBackgroundActivity.this, GalleryActivity.class);
                intent.putExtra("from", "mirrorB");
                startActivityForResult(intent, 1);
            }
        });

        backgroundImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null icon background means an image was already placed for this layer (cleared
                // in onActivityResult or on restore); before that the click does nothing.
                if (backgroundEditorIcon.getBackground() == null) {
                    try {

                        backgroundSeekBar.setVisibility(View.VISIBLE);
                        foregroundSeekBar.setVisibility(View.INVISIBLE);
                        backgroundImage.setEnabled(true);
                        foregroundImage.setEnabled(false);
                        foregroundImageButton.setSelected(false);
                        backgroundImageButton.setSelected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        foregroundImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Its icon background is cleared in showBitmaps or on restore, so clicks do
                // nothing until the foreground bitmap has arrived.
                if (foregroundEditorIcon.getBackground() == null) {
                    try {
                        backgroundSeekBar.setVisibility(View.INVISIBLE);
                        foregroundSeekBar.setVisibility(View.VISIBLE);
                        foregroundImage.setEnabled(true);
                        backgroundImage.setEnabled(false);
                        backgroundImageButton.setSelected(false);
                        foregroundImageButton.setSelected(true);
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
                    // Alpha changes only while the background is the selected and enabled layer; a
                    // value of 75 gives alpha 0.75.
                    if (backgroundImageButton.isSelected() && backgroundImage.isEnabled()) {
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
                    // Same rule for the foreground: changes are ignored unless it is the selected,
                    // enabled layer.
                    if (foregroundImageButton.isSelected() && foregroundImage.isEnabled()) {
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

        try {
            // Starts the asynchronous foreground load last, after all views, listeners and
            // restored state are in place that showBitmaps relies on.
            loadBitmap(getIntent().getStringExtra("imagepath"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button closes the screen; the event still goes on to the
            // superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back by onCreate when the activity is recreated.
        super.onSaveInstanceState(outState);

        try {
            // Progress and visibility of both bars are saved together; onCreate restores all four
            // only if the background progress is non-zero.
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
            // A layer that never got an image writes no keys, so onCreate skips restoring it.
            if (backgroundPath != null) {
                outState.putString("lastbackgroundimg", backgroundPath);
                outState.putBoolean("backgroundimgstatus", backgroundImage.isEnabled());
                outState.putBoolean("bgimageselect", backgroundImageButton.isSelected());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            if (foregroundPath != null) {
                outState.putString("lastforegroundimg", foregroundPath);
                outState.putBoolean("foregroundimgstatus", foregroundImage.isEnabled());
                outState.putBoolean("fgimageselect", foregroundImageButton.isSelected());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
}
