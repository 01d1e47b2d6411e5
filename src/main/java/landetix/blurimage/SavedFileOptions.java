/*
 * Shows six category buttons, each of which opens SavedImages for one category once
 * WRITE_EXTERNAL_STORAGE is granted, and shows one offer in a container at the top. A click
 * records the category index and checks the permission. If it is granted, SavedImages starts at
 * once with the category in the "from" extra. If not, requestPermission asks with that category's
 * request code, and onRequestPermissionsResult maps the code back to the same launch. The offer
 * path runs from loadNativeAd through a pool-thread NativeAdTask that calls fetchOffers, then to
 * the listener's onOfferLoaded, which inflates and fills a view inside adContainer.
 */
package landetix.blurimage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class SavedFileOptions extends AppCompatActivity {


    /**
     * Loaded once in onCreate from the asset named by R.string.Muli_Regular, then used for the
     * title span and for all six buttons.
     */
    private Typeface typeface;
    private ActionBar actionBar;

    /**
     * Walks the parallel arrays from a permission result and returns whether the first entry equal
     * to permission was granted. A permission that is absent from the array, including the empty
     * arrays delivered when a request is interrupted, returns false.
     */
    public boolean isPermissionGranted( String[ ] permissions, int[ ] grantResults, String permission ) {
        for ( int i = 0; i < permissions.length; i++ ) {
            if ( permission.equals( permissions[ i ] ) ) {
                // Any value other than PERMISSION_GRANTED counts as denied.
                return grantResults[ i ] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }


    /**
     * Assigned by loadNativeAd. It is read on a pool thread by NativeAdTask and again in
     * onOfferLoaded, which takes the title, body, button text and both URLs from currentOffer.
     */
    OfferLoader adLoader;

    /**
     * Creates the offer loader for the given type, registers a listener, then starts fetching on
     * the thread pool. Only onOfferLoaded does any work, and it fills adContainer, so adContainer
     * must be assigned before this is called.
     */
    void loadNativeAd(String slotId) {
        adLoader = new OfferLoader(this, slotId);
        adLoader.setListener(new PhotoActionListener() {
            @Override
            public void onImageOpened(String text) {

            }

            @Override
            public void onImagePicked(String text) {

            }

            @Override
            public void onImageSelected(String text) {

            }

            @Override
            public void onOfferLoaded(String text) {


                try {
                    LayoutInflater inflater = LayoutInflater.from(SavedFileOptions.this);
                    // Inflated with attachToRoot false and then added explicitly, so the layout
                    // params come from adContainer but the view is attached exactly once per call.
                    // Each further onOfferLoaded adds another child.
                    nativeAdView = (LinearLayout) inflater.inflate(R.layout.customnativexml, adContainer, false);
                    adContainer.addView(nativeAdView);
                    ImageView image=nativeAdView.findViewById(R.id.native_ad_icon);
                    TextView adTitle=nativeAdView.findViewById(R.id.native_ad_title);
                    TextView adText=nativeAdView.findViewById(R.id.native_ad_body);
                    ImageView adMedia=nativeAdView.findViewById(R.id.native_ad_media);
                    ProgressBar progress=nativeAdView.findViewById(R.id.progress);
                    Button adCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);


                    // If any lookup or the offer data fails, the exception is caught below and
                    // only logged, so the added view can stay partly filled.
                    adCallToAction.setText(adLoader.currentOffer.buttonText);
                    adTitle.setText(adLoader.currentOffer.title);
                    adText.setText(adLoader.currentOffer.body);

                    // The offer's imageUrl goes to the view with id native_ad_icon, and mediaUrl
                    // goes to native_ad_media. bindButton then hands the call-to-action button to
                    // the loader.
                    adLoader.loadBanner(adLoader.currentOffer.imageUrl,image);
                    adLoader.loadIcon(adLoader.currentOffer.mediaUrl,adMedia);
                    adLoader.bindButton(adCallToAction);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onImageDeleted(String text) {

            }

            @Override
            public void onImageRenamed(String text) {

            }
        });
        // THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new NativeAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Background half of loadNativeAd. It calls fetchOffers off the main thread, skips the call if
     * adLoader is null, and logs and discards any exception.
     */
    private class NativeAdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (adLoader != null) {
                    adLoader.fetchOffers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check lets the activity pause and resume while no controller is set. When one
        // is set, it receives the paused state on every transition.
        if (lifecycleController != null)
            lifecycleController.setPaused(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (lifecycleController != null)
            lifecycleController.setPaused(false);
    }


    /**
     * The six category buttons. Each click handler in onCreate follows the same check-then-launch
     * pattern with its own request code and "from" value.
     */
    private Button blurButton,blenderButton,sketchButton,cutPasteButton,cascadeButton,mirrorButton;
    private LinearLayout adContainer, nativeAdView;
    /**
     * Set by the clicked button to a value from 1 to 6, equal to that button's request code.
     */
    int selectedIndex;
    /**
     * Starts at 1 and grows by one on every launch of SavedImages, whether from a click or from a
     * granted permission result.
     */
    int openCount = 1;
    AdLifecycleController lifecycleController;

    /**
     * Counts the requests made by requestPermission. Every button handler resets it to 0 right
     * before calling.
     */
    int permissionRetries=0;
    public void requestPermission(int requestCode, String permission) {
        // When the system reports that a rationale should be shown because the user denied before,
        // the request is repeated only while fewer than two have been made since the last reset.
        // Otherwise it is always made. Example: at 0 the request goes out and the count becomes 1;
        // at 1 it goes out and becomes 2; at 2 nothing is sent.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            if (permissionRetries < 2) {
                // ask again
                permissionRetries++;
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            permissionRetries++;
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_file_options);
        typeface = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.Muli_Regular));

        SpannableString s = new SpannableString("Saved Files");
        // The span covers the whole text, from 0 to s.length(), so the action bar shows the title
        // in the loaded typeface.
        s.setSpan(new FontType("", typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(s);

        adContainer = findViewById(R.id.adview);
        loadNativeAd("1");

        blurButton = findViewById(R.id.blur);
        blenderButton = findViewById(R.id.blender);
        sketchButton = findViewById(R.id.sketch);
        cutPasteButton = findViewById(R.id.cutpaste);
        cascadeButton = findViewById(R.id.cascade);
        mirrorButton = findViewById(R.id.mirror);

        blurButton.setTypeface(typeface);
        blenderButton.setTypeface(typeface);
        sketchButton.setTypeface(typeface);
        cutPasteButton.setTypeface(typeface);
        cascadeButton.setTypeface(typeface);
        mirrorButton.setTypeface(typeface);

        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Records the index, then either asks for the permission with code 1 or opens
                // SavedImages for "blur" at once. When the permission is asked, the launch happens
                // later in onRequestPermissionsResult if the user grants it.
                selectedIndex = 1;
                if (ContextCompat.checkSelfPermission(SavedFileOptions.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionRetries = 0;
                    requestPermission(PHOTO_SELECTED, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                } else {

                    Intent intent = new Intent(SavedFileOptions.this, SavedImages.class);
                    // SavedImages.loadFiles maps the "from" value to a folder under
                    // Pictures/PhotoEditor. "show" is false in every launch in this class.
                    intent.putExtra("show", false);
                    intent.putExtra("from", "blur");
                    startActivity(intent);
                    openCount++;

                }

        }
    });

        blenderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same flow as blur, with request code 2 and category "blender".
                selectedIndex = 2;
                if (ContextCompat.checkSelfPermission(SavedFileOptions.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionRetries = 0;
                    requestPermission(PHOTO_SELECTED_FOR_BLEND, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                } else {

                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "blender");
                    subintent.putExtra("show", false);

                    startActivity(subintent);
                    openCount++;
                }

            }
        });


        sketchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as blur, with request code 3 and category "sketch".
                selectedIndex = 3;
                if (ContextCompat.checkSelfPermission(SavedFileOptions.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionRetries = 0;
                    requestPermission(PHOTO_SELECTED_FOR_SKETCH, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                } else {



                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "sketch");
                    subintent.putExtra("show", false);

                    startActivity(subintent);
                    openCount++;
                }
            }
        });


        cutPasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as blur, with request code 4 and category "cutpaste".
                selectedIndex = 4;
                if (ContextCompat.checkSelfPermission(SavedFileOptions.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionRetries = 0;
                    requestPermission(PHOTO_SELECTED_FOR_CUTPASTE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                } else {



                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "cutpaste");
                    subintent.putExtra("show", false);

                    startActivity(subintent);
                    openCount++;

                }
            }
        });


        cascadeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as blur, with request code 5 and category "cascade".
                selectedIndex = 5;
                if (ContextCompat.checkSelfPermission(SavedFileOptions.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionRetries = 0;
                    requestPermission(PHOTO_SELECTED_FOR_CASCADE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                } else {



                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "cascade");
                    subintent.putExtra("show", false);

                    startActivity(subintent);
                    openCount++;

                }
            }
        });


        mirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as blur, with request code 6 and category "mirror".
                selectedIndex = 6;
                if (ContextCompat.checkSelfPermission(SavedFileOptions.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionRetries = 0;
                    requestPermission(PHOTO_SELECTED_FOR_MIRROR, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                } else {



                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "mirror");
                    subintent.putExtra("show", false);

                    startActivity(subintent);
                    openCount++;

                }

            }
        });

    }

    /**
     * Up (android.R.id.home) finishes the activity; the call still reaches the superclass, and its
     * result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1 to 6, one per category. They are the only thing that tells
     * onRequestPermissionsResult which category to open after the user answers.
     */
    final int PHOTO_SELECTED=1;
    final int PHOTO_SELECTED_FOR_BLEND=2;

    final int PHOTO_SELECTED_FOR_SKETCH=3;

    final int PHOTO_SELECTED_FOR_CUTPASTE=4;
    final int PHOTO_SELECTED_FOR_CASCADE=5;
    final int PHOTO_SELECTED_FOR_MIRROR=6;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass always sees the result first. Codes outside 1 to 6 do nothing further
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHOTO_SELECTED_FOR_BLEND || requestCode == PHOTO_SELECTED || requestCode==PHOTO_SELECTED_FOR_SKETCH
                || requestCode==PHOTO_SELECTED_FOR_CUTPASTE || requestCode==PHOTO_SELECTED_FOR_CASCADE || requestCode==PHOTO_SELECTED_FOR_MIRROR) {

            // Each branch repeats the granted launch of the matching button, with the same "from"
            // value. On denial nothing happens, and the next click resets the retry count and asks
            // again.
            if (requestCode == PHOTO_SELECTED ) {

                if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Intent intent = new Intent(SavedFileOptions.this, SavedImages.class);
                    intent.putExtra("from", "blur");
                    intent.putExtra("show", false);
                    startActivity(intent);
                    openCount++;
                }

            }
            else if (requestCode == PHOTO_SELECTED_FOR_BLEND) {

                if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "blender");
                    subintent.putExtra("show", false);
                    startActivity(subintent);
                    openCount++;
                }

            }
            else if (requestCode == PHOTO_SELECTED_FOR_SKETCH) {

                if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "sketch");
                    subintent.putExtra("show", false);
                    startActivity(subintent);
                    openCount++;
                }

            }
            else if (requestCode == PHOTO_SELECTED_FOR_CUTPASTE) {

                if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "cutpaste");
                    subintent.putExtra("show", false);
                    startActivity(subintent);
                    openCount++;
                }

            }
            else if (requestCode == PHOTO_SELECTED_FOR_CASCADE) {

                if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "cascade");
                    subintent.putExtra("show", false);
                    startActivity(subintent);
                    openCount++;
                }

            }
            else if (requestCode == PHOTO_SELECTED_FOR_MIRROR) {

                if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Intent subintent = new Intent(SavedFileOptions.this, SavedImages.class);
                    subintent.putExtra("from", "mirror");
                    subintent.putExtra("show", false);
                    startActivity(subintent);
                    openCount++;
                }

            }
        }

    }

}
