/*
 * Home screen of the photo editor: onCreate sets a custom-font title, builds seven tool tiles,
 * starts one native offer load and two banner offer loads, and deletes loose files from the app's
 * pictures directory in the background. Each tile click checks storage permissions for the running
 * API level: WRITE then READ on API 28 and below, only READ above. When the needed permissions are
 * held, the click runs SaveTask with the tile's label and opens that tool's screen; otherwise it
 * requests the missing permission under the tile's request code, 1 to 7.
 * onRequestPermissionsResult maps that code back to the same tile and repeats the
 * SaveTask-and-open step once the checked permission is granted. Back opens LastActivity when a
 * connection exists, and this activity finishes when that screen returns result code 1.
 */
package landetix.blurimage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * The tile listeners and onRequestPermissionsResult both read the label fields below, so onCreate
 * must set every label before any click or permission result can arrive.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Label views of the seven tiles. Each is read again after a permission grant to pass its
     * text, such as "Blender", to SaveTask, so whatever text onCreate sets is what SaveTask
     * receives.
     */
    AppCompatTextView blurLabel;
    AppCompatTextView blenderLabel;
    AppCompatTextView sketchLabel;
    AppCompatTextView cascadeLabel;
    AppCompatTextView cutPasteLabel;
    AppCompatTextView mirrorLabel;
    AppCompatTextView savedFilesLabel;
    /**
     * Counter read by requestPermissionWithRetry. Every tile sets it to 0 just before calling that
     * method, so a request from a tile always starts from a count of 0 and is always sent.
     */
    int permissionRetries = 0;
    /**
     * Set to the clicked tile's number, from 1 for Blur to 7 for Saved Files, which is the same
     * value the tile uses as its permission request code.
     */
    int selectedOption;
    /**
     * Raised by one on every tile click, whatever the permission outcome, and never reset in this
     * class.
     */
    int clickCount;

    /**
     * Looks up one permission in a permission result. A permission missing from the array gives
     * false, and so do the empty arrays of a cancelled request; for example, permissions {READ}
     * checked for WRITE gives false even when READ was granted.
     */
    public boolean isPermissionGranted(String[] permissions, int[] grantResults, String
            permission) {
        boolean granted = false;

        // The first match wins. grantResults must be at least as long as permissions, since
        // index i reads both.
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                // Only an exact PERMISSION_GRANTED counts; PERMISSION_DENIED (-1) gives false.
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                break;
            }
        }
        return granted;
    }

    /**
     * Fills a small ad tile inside bannerSlot for the given slot. The view needs imgeditor and
     * txteditor children, the same ids the tool tiles use.
     */
    void loadBannerAd(String slotId, final View bannerSlot) {
        // A new loader is made on each call. The listener below captures it, and LoadBannerTask
        // receives it and calls fetchOffers on it; setListener runs before that task starts, so
        // the listener is in place when fetching begins.
        final OfferAdLoader adLoader = new OfferAdLoader(this, slotId);

        // The slot is shown or hidden only through these callbacks. onOfferLoaded fills the
        // content, onNoOffer hides it and onDone reveals it.
        adLoader.setListener(new MessageListener() {
            // Error and start events leave the slot's visibility as it is.
            @Override
            public void onError(String placementId) {

            }


            @Override
            public void onStart(String placementId) {
            }

            @Override
            public void onOfferLoaded(String placementId) {
                try {
                    // Both lookups search inside bannerSlot, so two slots that share the same
                    // child ids are filled independently of each other.
                    ImageView adIcon = bannerSlot.findViewById(R.id.imgeditor);
                    TextView adTitle = bannerSlot.findViewById(R.id.txteditor);
                    // The icon URL and the target ImageView go to loadImage. bindClickListener is
                    // given the whole slot view, not only the icon or the title.
                    adLoader.loadImage(adLoader.offerDetails.iconUrl, adIcon);
                    adLoader.bindClickListener(bannerSlot);
                    adTitle.setText(adLoader.offerDetails.title);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onNoOffer(String placementId) {
                try {
                    // INVISIBLE keeps the slot's layout space, so the tiles around it do not
                    // shift.
                    bannerSlot.setVisibility(View.INVISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onDone(String placementId) {

               try {
                   // The null check covers findViewById returning null when the ad1 or ad2 view is
                   // missing from the layout.
                   if (bannerSlot != null) {
                       bannerSlot.setVisibility(View.VISIBLE);
                   }
               }catch (Exception e){
                   e.printStackTrace();
               }
            }
            // No action on resume events.
            @Override
            public void onResume(String placementId) {
            }
        });
        // THREAD_POOL_EXECUTOR lets this fetch run alongside the native-offer fetch and the
        // picture cleanup, instead of queuing behind them on AsyncTask's serial default executor.
        new LoadBannerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,adLoader);
    }


    /**
     * Set by loadNativeAd and read later by LoadNativeAdTask and by the onOfferLoaded callback. A
     * second call to loadNativeAd would replace it before an earlier task reads it.
     */
    OfferLoader nativeAd;
    /**
     * Parent for inflated native offer views; onCreate assigns it before loadNativeAd runs.
     */
    private LinearLayout adContainer;
    /**
     * Holds the most recently inflated native view. Each onOfferLoaded call replaces this
     * reference and adds one more child to adContainer.
     */
    private LinearLayout nativeAdView;

    /**
     * Creates the loader and installs a listener whose only active callback is onOfferLoaded, then
     * fetches on the thread pool through LoadNativeAdTask. That task reads the loader from the
     * nativeAd field rather than taking it as a parameter.
     */
    void loadNativeAd(String slotId) {



        nativeAd = new OfferLoader(MainActivity.this, slotId);


        nativeAd.setListener(new PhotoActionListener() {
            // The image callbacks that PhotoActionListener requires are left empty; only
            // onOfferLoaded acts.
            @Override
            public void onImageDeleted(String s) {

            }

            @Override
            public void onImageRenamed(String s) {

            }

            @Override
            public void onOfferLoaded(String s) {
                try {


                    // Inflating with attachToRoot false and then calling addView lets adContainer
                    // supply the layout params, while the returned view stays the layout's root
                    // rather than the container. The cast needs customnativexml's root to be a
                    // LinearLayout.
                    nativeAdView = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.customnativexml, adContainer, false);
                    adContainer.addView(nativeAdView);

                    ImageView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
                    TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
                    ImageView nativeAdMedia = nativeAdView.findViewById(R.id.native_ad_media);
                    ProgressBar progressBar = nativeAdView.findViewById(R.id.progress);
                    Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);
                    // The text fields come from currentOffer. If currentOffer is null, the
                    // exception is caught below, after the view has already been added to
                    // adContainer.
                    nativeAdCallToAction.setText(nativeAd.currentOffer.callToAction);
                    nativeAdTitle.setText(nativeAd.currentOffer.title);
                    nativeAdBody.setText(nativeAd.currentOffer.body);
                    nativeAd.loadBanner(nativeAd.currentOffer.iconUrl, nativeAdIcon);
                    nativeAd.loadIcon(nativeAd.currentOffer.imageUrl, nativeAdMedia);
                    // bindButton is given only the call-to-action button, unlike the banner tiles,
                    // which bind the whole slot.
                    nativeAd.bindButton(nativeAdCallToAction);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onImageSelected(String s) {

            }

            @Override
            public void onImageOpened(String s) {

            }

            @Override
            public void onImagePicked(String s) {

            }
        });


        // No argument is passed, because the task reads nativeAd itself.
        new LoadNativeAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for one permission under requestCode. While a rationale should be shown, it asks only
     * while permissionRetries is below 2, so with a fresh count it asks at 0 and at 1 and then
     * stops.
     */
    public void requestPermissionWithRetry(int requestCode, String permission) {

        // The rationale check is true after an earlier plain denial. It is false on a first
        // request and also after a denial with "don't ask again", and both of those cases take the
        // else branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission)) {
            if (permissionRetries < 2) {

                permissionRetries += 1;
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{permission},
                        requestCode);

            }
        } else {
            // Without a rationale, the request is always sent and the count grows with no cap.
            // After a permanent denial, the system answers at once with a denial.
            permissionRetries += 1;

            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{permission},
                    requestCode);
        }

    }

    /**
     * Request code 1 here belongs to the LastActivity launch in onBackPressed. The Blur tile's
     * permission request code 1 arrives in onRequestPermissionsResult instead, so the two never
     * meet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Result 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1) or RESULT_CANCELED
            // (0). Only that value closes this activity; any other result keeps it open.
            if (resultCode == 1) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a connection, back never leaves directly: LastActivity opens, and this activity
        // finishes only if it returns result 1. Without a connection, the default back handling
        // runs.
        if (SplashActivity.isNetworkConnected(this)) {
            Intent callIntent = new Intent(MainActivity.this, LastActivity.class);
            startActivityForResult(callIntent, 1);
        } else {
            super.onBackPressed();
        }
    }

    private Typeface tf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PreferenceManager.getDefaultSharedPreferences(this);

        // The font path comes from the Muli_Regular string resource and is resolved against the
        // app's assets. createFromAsset throws when the asset is missing, and nothing here catches
        // it, so onCreate would fail.
        tf = Typeface.createFromAsset(MainActivity.this.getAssets(), MainActivity.this.getResources().getString(R.string.Muli_Regular));

        SpannableString str = new SpannableString("Photo Editor");
        // The FontType span runs from index 0 to the full length, 12 for "Photo Editor", so the
        // whole title uses tf.
        str.setSpan(new FontType("", tf), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The theme must provide an action bar, because setTitle is called on the result directly.
        actionBar = this.getSupportActionBar();
        actionBar.setTitle(str);

        // Assigned before loadNativeAd, because onOfferLoaded adds its view to adContainer.
        adContainer=findViewById(R.id.adview);

        // Native offer slot "1" is requested before any tile is built; its result comes back
        // through the listener, not here.
        loadNativeAd("1");

        // Every tile is a view with the same two child ids, imgeditor and txteditor, so each
        // lookup is scoped to the tile view rather than the whole activity.
        View tile = findViewById(R.id.blur);
        ImageView tileImage = tile.findViewById(R.id.imgeditor);
        // The cast needs txteditor to be a CustomTextView; a plain TextView there would throw
        // ClassCastException.
        blurLabel = (CustomTextView) tile.findViewById(R.id.txteditor);
        blurLabel.setText("Blur");
       tileImage.setImageResource(R.drawable.ic_blur);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click records its option and counts itself first, even when it ends in a
                // permission request.
                selectedOption = 1;
                clickCount += 1;
                // API 28 (P) and below check WRITE_EXTERNAL_STORAGE before READ_EXTERNAL_STORAGE,
                // and only the first missing one is requested on this click.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Reset so that requestPermissionWithRetry sends this request whatever
                        // earlier clicks counted.
                        permissionRetries = 0;
                        requestPermissionWithRetry(1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(1, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            // SaveTask receives three strings: "MainActivity", the tile label
                            // "Blur", and the current time in milliseconds as a decimal string. It
                            // is started before the next screen opens, and a failure to start it
                            // is printed without blocking navigation.
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), blurLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The Blur tile opens the blur menu, whose buttons send the gallery
                        // "menublur" with their "bluroption".
                        Intent callIntent1 = new Intent(MainActivity.this, BlurMenuActivity.class);
                        startActivity(callIntent1);
                    }
                } else {
                    // Above API 28, only READ_EXTERNAL_STORAGE is checked.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(1, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), blurLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, BlurMenuActivity.class);
                        startActivity(callIntent1);
                    }

                }
            }
        });

        // The tile and tileImage locals are reused for each following tile.
        tile = findViewById(R.id.blender);
        tileImage = tile.findViewById(R.id.imgeditor);
        blenderLabel = (CustomTextView) tile.findViewById(R.id.txteditor);
        blenderLabel.setText("Blender");
        tileImage.setImageResource(R.drawable.ic_blender);
        // Same permission flow as the Blur tile, with request code 2, then the gallery with
        // "menublender".
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOption = 2;
                clickCount += 1;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(2, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), blenderLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The "from" extra tells GalleryActivity which tile opened it.
                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menublender");

                        startActivity(callIntent1);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(2, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), blenderLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menublender");

                        startActivity(callIntent1);
                    }
                }

            }
        });

        tile = findViewById(R.id.sketch);
        tileImage = tile.findViewById(R.id.imgeditor);
        sketchLabel = (CustomTextView) tile.findViewById(R.id.txteditor);
        sketchLabel.setText("Sketch");
        tileImage.setImageResource(R.drawable.ic_sketch);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Option and request code 3. The flow matches the tiles above, and the gallery
                // receives "menusketch".
                selectedOption = 3;
                clickCount += 1;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(3, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(3, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            // Here the label passed to SaveTask is "Sketch".
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), sketchLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menusketch");

                        startActivity(callIntent1);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(3, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), sketchLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menusketch");

                        startActivity(callIntent1);
                    }
                }


            }
        });

        tile = findViewById(R.id.cutpaste);
        tileImage = tile.findViewById(R.id.imgeditor);
        // The label "Cut Paste" contains a space, and SaveTask receives that exact text.
        cutPasteLabel = (CustomTextView) tile.findViewById(R.id.txteditor);
        cutPasteLabel.setText("Cut Paste");
        tileImage.setImageResource(R.drawable.ic_cutpaste);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Option and request code 4, with gallery extra "menucutpaste".
                selectedOption = 4;
                clickCount += 1;

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(4, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(4, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), cutPasteLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);

                        callIntent1.putExtra("from", "menucutpaste");

                        startActivity(callIntent1);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(4, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), cutPasteLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);

                        callIntent1.putExtra("from", "menucutpaste");

                        startActivity(callIntent1);
                    }

                }


            }
        });

        tile = findViewById(R.id.cascade);
        tileImage = tile.findViewById(R.id.imgeditor);
        // The Cascade tile is wired after Cut Paste, but its option and request code stay 5.
        cascadeLabel = (CustomTextView) tile.findViewById(R.id.txteditor);
        cascadeLabel.setText("Cascade");
        tileImage.setImageResource(R.drawable.ic_cascade);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Option and request code 5, with gallery extra "menucascade".
                selectedOption = 5;
                clickCount += 1;


                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(5, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(5, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), cascadeLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);

                        callIntent1.putExtra("from", "menucascade");

                        startActivity(callIntent1);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(5, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), cascadeLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);

                        callIntent1.putExtra("from", "menucascade");

                        startActivity(callIntent1);
                    }

                }


            }
        });

        tile = findViewById(R.id.mirror);
        tileImage = tile.findViewById(R.id.imgeditor);
        mirrorLabel = (CustomTextView) tile.findViewById(R.id.txteditor);
        mirrorLabel.setText("Mirror");
        tileImage.setImageResource(R.drawable.ic_mirror);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Option and request code 6, with gallery extra "menumirror".
                selectedOption = 6;
                clickCount += 1;



                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(6, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(6, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), mirrorLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menumirror");

                        startActivity(callIntent1);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(6, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), mirrorLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menumirror");

                        startActivity(callIntent1);
                    }

                }


            }
        });

        tile = findViewById(R.id.savedfiles);
        tileImage = tile.findViewById(R.id.imgeditor);
        savedFilesLabel = (CustomTextView) tile.findViewById(R.id.txteditor);
        savedFilesLabel.setText("Saved Files");
        tileImage.setImageResource(R.drawable.ic_savedfiles);
        // Same permission flow with request code 7, but it opens SavedFileOptions with no extras
        // instead of the gallery.
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                selectedOption = 7;
                clickCount += 1;

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(7, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(7, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            // SaveTask still runs here, with the label "Saved Files".
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), savedFilesLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, SavedFileOptions.class);

                        startActivity(callIntent1);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionRetries = 0;
                        requestPermissionWithRetry(7, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), savedFilesLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, SavedFileOptions.class);

                        startActivity(callIntent1);
                    }

                }


            }
        });


        // Each banner load is wrapped on its own, so a failure in slot "1" still lets slot "2"
        // load and the cleanup task start.
        try {

            // Slot ids "1" and "2" go to the banner tiles ad1 and ad2, which need the same
            // imgeditor and txteditor children as the tool tiles.
            loadBannerAd("1",findViewById(R.id.ad1));

        }catch (Exception e){
            e.printStackTrace();
        }
        try {

            loadBannerAd("2",findViewById(R.id.ad2));

        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Runs each time onCreate runs, including when the activity is re-created after a
            // configuration change.
            new ClearPicturesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Deletes the files (not folders) left in the app's pictures directory.
    private class ClearPicturesTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // getExternalFilesDir can return null when external storage is unavailable. The
                // NullPointerException that follows is caught below, and nothing is deleted.
                File f = new File(MainActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                // listFiles returns null for a path that is not a readable directory, and the next
                // check covers that case as well as an empty folder.
                File[] files = f.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        // Subfolders and their contents are kept; only the files directly in the
                        // folder are removed.
                        if(!files[i].isDirectory()){
                            files[i].delete();
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Returns null, as the Void result type requires; there is no onPostExecute.
            return null;
        }
    }


    /**
     * Calls fetchOffers on a pool thread for the loader held in nativeAd; when that field is null,
     * the task does nothing.
     */
    private class LoadNativeAdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (nativeAd != null) {
                    nativeAd.fetchOffers();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Takes the loader as its single argument, as loadBannerAd passes it. Only index 0 is used, so
     * any extra loaders would be ignored.
     */
    private class LoadBannerTask extends AsyncTask<OfferAdLoader, Void, Void> {

        @Override
        protected Void doInBackground(OfferAdLoader... loaders) {
            try {
                // An empty argument list would pass this check and then throw
                // ArrayIndexOutOfBoundsException, which is caught below.
                if(loaders!=null) {
                    loaders[0].fetchOffers();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // R.menu.main must contain an item with id privacy, because findItem's result is used
        // without a check.
        MenuItem menuItem = menu.findItem(R.id.privacy);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent callIntent = new Intent(MainActivity.this, DisplayPData.class);
                startActivity(callIntent);
                // Returning false means this listener does not consume the click, so the platform
                // still goes on to onOptionsItemSelected after DisplayPData starts.
                return false;
            }
        });

        // The superclass result, true by default, is what lets the menu show.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Adds nothing to the superclass pause handling.
        super.onPause();
    }


    /**
     * Request codes 1 to 7 are the tile numbers, and each branch repeats its tile's granted path.
     * A denial, or a result without the permission checked for this API level, takes no step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The API level is read again here rather than stored at request time, with the same P
        // cut-off the tiles use.
        int sdkVersion = Build.VERSION.SDK_INT;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code passes through with no action.
        if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4 || requestCode == 5 || requestCode == 6 || requestCode == 7) {

            if (requestCode == 1) {

                if (sdkVersion <= Build.VERSION_CODES.P) {
                    // On API 28 and below, only the WRITE_EXTERNAL_STORAGE entry of this result is
                    // checked.
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), blurLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Code 1 is the Blur tile, so it opens BlurMenuActivity with no extras.
                        Intent callIntent1 = new Intent(MainActivity.this, BlurMenuActivity.class);
                        startActivity(callIntent1);
                    }
                } else {
                    // Above API 28, only the READ_EXTERNAL_STORAGE entry is checked.
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), blurLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, BlurMenuActivity.class);

                        startActivity(callIntent1);
                    }
                }


            } else if (requestCode == 2) {
                // Code 2 continues as the Blender tile: SaveTask with "Blender", then the gallery
                // with "menublender".
                if (sdkVersion <= Build.VERSION_CODES.P) {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), blenderLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menublender");

                        startActivity(callIntent1);
                    }
                } else {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), blenderLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menublender");

                        startActivity(callIntent1);
                    }
                }


            } else if (requestCode == 3) {
                // Code 3 continues as the Sketch tile, with the gallery extra "menusketch".
                if (sdkVersion <= Build.VERSION_CODES.P) {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), sketchLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menusketch");

                        startActivity(callIntent1);
                    }
                } else {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), sketchLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menusketch");

                        startActivity(callIntent1);
                    }
                }


            } else if (requestCode == 4) {
                // Code 4 continues as the Cut Paste tile, with the gallery extra "menucutpaste".
                if (sdkVersion <= Build.VERSION_CODES.P) {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), cutPasteLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menucutpaste");

                        startActivity(callIntent1);
                    }
                } else {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), cutPasteLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menucutpaste");

                        startActivity(callIntent1);
                    }
                }


            } else if (requestCode == 5) {
                // Code 5 continues as the Cascade tile, with the gallery extra "menucascade".
                if (sdkVersion <= Build.VERSION_CODES.P) {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), cascadeLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menucascade");

                        startActivity(callIntent1);
                    }
                } else {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), cascadeLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menucascade");

                        startActivity(callIntent1);
                    }
                }


            } else if (requestCode == 6) {
                // Code 6 continues as the Mirror tile, with the gallery extra "menumirror".
                if (sdkVersion <= Build.VERSION_CODES.P) {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), mirrorLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menumirror");

                        startActivity(callIntent1);
                    }
                } else {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), mirrorLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, GalleryActivity.class);
                        callIntent1.putExtra("from", "menumirror");

                        startActivity(callIntent1);
                    }
                }

            } else if (requestCode == 7) {
                if (sdkVersion <= Build.VERSION_CODES.P) {
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), savedFilesLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Code 7 is the Saved Files tile, so it opens SavedFileOptions rather than
                        // GalleryActivity.
                        Intent callIntent1 = new Intent(MainActivity.this, SavedFileOptions.class);

                        startActivity(callIntent1);
                    }
                } else {
                    // Above API 28, code 7 likewise checks only READ_EXTERNAL_STORAGE before
                    // opening SavedFileOptions.
                    if (isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {


                        try {
                            new SaveTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), savedFilesLabel.getText().toString(), System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent callIntent1 = new Intent(MainActivity.this, SavedFileOptions.class);

                        startActivity(callIntent1);
                    }
                }

            }


        }
    }

    @Override
    protected void onResume() {
        // Adds nothing to the superclass resume handling.
        super.onResume();
    }

    /**
     * Set once in onCreate from getSupportActionBar and used there to show the styled title.
     */
    private ActionBar actionBar;
}
