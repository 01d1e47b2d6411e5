/*
 * Offers three blur modes. Each leads to GalleryActivity with "from" set to "menublur" and
 * "bluroption" set to "blur", "gaussianblur" or "boxblur". Storage write permission must be
 * granted first. When it is missing, the click asks for it with request code 1, 2 or 3 for the
 * chosen mode, and onRequestPermissionsResult maps that code back to the same mode to open the
 * gallery. A larger offer view, with a media image, is loaded the same way as on the result
 * screen. 300 ms after creation, a preference flag can start RateActivity once.
 */
package landetix.blurimage;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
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

public class BlurMenuActivity extends AppCompatActivity{

    private ActionBar actionBar;

    private Typeface typeface;

    private Button blurButton, gaussianBlurButton, boxBlurButton;
    /**
     * Set to 1, 2 or 3 on each click, the same number used as the permission request code; the
     * result handler goes by requestCode, not by this field.
     */
    int selectedOption;
    /**
     * Counts permission requests since the last click; each click resets it to 0, and
     * requestPermission uses it to cap repeat requests on the rationale path at two.
     */
    int permissionRequests=0;

    //Native Ad code
    private LinearLayout adContainer, adView;
    SharedPreferences prefs;
    OfferLoader adLoader;

//Native Ad Methods

    void loadAd(String slotId) {
        adLoader = new OfferLoader(this, slotId);
        adLoader.setListener(new PhotoActionListener() {
            @Override
            public void onImageSelected(String imagePath) {
            }

            @Override
            public void onImageOpened(String imagePath) {
            }

            @Override
            public void onImagePicked(String imagePath) {

            }

            @Override
            public void onOfferLoaded(String imagePath) {
                try {
                    LayoutInflater inflater = LayoutInflater.from(BlurMenuActivity.this);
                    // Uses the larger offer layout, which adds a media image and a progress view
                    // to the small one.
                    adView = (LinearLayout) inflater.inflate(R.layout.customnativexml, adContainer, false);
                    adContainer.addView(adView);

                    ImageView icon=adView.findViewById(R.id.native_ad_icon);
                    TextView title=adView.findViewById(R.id.native_ad_title);
                    TextView body=adView.findViewById(R.id.native_ad_body);
                    ImageView mediaContent=adView.findViewById(R.id.native_ad_media);
                    ProgressBar progressBar=adView.findViewById(R.id.progress);
                    Button button=adView.findViewById(R.id.native_ad_call_to_action);
                    button.setText(adLoader.currentOffer.buttonText);

                    title.setText(adLoader.currentOffer.offerName);
                    body.setText(adLoader.currentOffer.description);
                    // imageUrl goes to the small icon view through loadBanner, and mediaUrl goes
                    // to the large media view through loadIcon.
                    adLoader.loadBanner(adLoader.currentOffer.imageUrl, icon);

                    adLoader.loadIcon(adLoader.currentOffer.mediaUrl,mediaContent);
                    adLoader.bindButton(button);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onImageDeleted(String imagePath) {

            }

            @Override
            public void onImageRenamed(String newPath) {

            }
        });
        // Runs in parallel on the thread pool, the same as on the result screen.
        new BlurMenuAdLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BlurMenuAdLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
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



    /**
     * Scans the two parallel arrays for the first entry that matches permission and returns
     * whether its paired result was granted. Example: permissions [WRITE_EXTERNAL_STORAGE] with
     * results [PERMISSION_GRANTED] gives true. Empty arrays, which Android delivers when the
     * request is interrupted, or a permission not in the list give false.
     */
    public boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }

        }
        return false;
    }

    /**
     * When the system says a rationale should be shown, it asks only while fewer than two requests
     * have been made since the last click. Otherwise it always asks. Both paths bump the counter.
     * Since a click resets it to 0, a single click makes one request: 0 goes to 1.
     */
    public void requestPermission(int permissionType, String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Under the cap, e.g. counter 0 or 1; at 2 the call does nothing.
            if (permissionRequests < 2) {
                permissionRequests+=1;
                ActivityCompat.requestPermissions(this, new String[]{permission}, permissionType);
            }
        } else {
            permissionRequests+=1;
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionType);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur_menu);

        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));
        prefs = PreferenceManager.getDefaultSharedPreferences(BlurMenuActivity.this);
        SpannableString s = new SpannableString("Blur");
        s.setSpan(new FontType("", typeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(s);

        //Native Ad Code
        adContainer = findViewById(R.id.adview);
        // Loading the offer before the buttons are wired does not block them, because the fetch
        // runs in the background.
        loadAd("1");

        blurButton = findViewById(R.id.blur);
        gaussianBlurButton = findViewById(R.id.gaussianblur);
        boxBlurButton = findViewById(R.id.boxblur);

        blurButton.setTypeface(typeface);
        gaussianBlurButton.setTypeface(typeface);
        boxBlurButton.setTypeface(typeface);


        // Each button follows the same pattern, differing only in the mode number and the
        // "bluroption" value.
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOption = 1;
                // Checked on every click, so once permission is granted later clicks go straight
                // to the gallery.
                if (ContextCompat.checkSelfPermission(BlurMenuActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Resetting here makes sure a fresh click is never blocked by requests made
                    // earlier.
                    permissionRequests = 0;
                    requestPermission(1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    Intent intent = new Intent(BlurMenuActivity.this, GalleryActivity.class);
                    intent.putExtra("from", "menublur");
                    intent.putExtra("bluroption", "blur");
                    startActivity(intent);
                }
            }
        });

        gaussianBlurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOption = 2;
                if (ContextCompat.checkSelfPermission(BlurMenuActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequests = 0;
                    requestPermission(2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    Intent intent = new Intent(BlurMenuActivity.this, GalleryActivity.class);
                    intent.putExtra("from", "menublur");
                    intent.putExtra("bluroption", "gaussianblur");
                    startActivity(intent);
                }
            }
        });

        boxBlurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOption = 3;
                if (ContextCompat.checkSelfPermission(BlurMenuActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequests = 0;
                    requestPermission(3, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    Intent intent = new Intent(BlurMenuActivity.this, GalleryActivity.class);
                    intent.putExtra("from", "menublur");
                    intent.putExtra("bluroption", "boxblur");
                    startActivity(intent);
                }
            }
        });

        // The runnable runs on the main thread after 300 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean rateDisplay = prefs.getBoolean("ratedisplay", false);
                    if (rateDisplay) {
                        // The flag is cleared with a synchronous commit before RateActivity
                        // starts, so the rating screen opens once for each time the flag is set to
                        // true.
                        prefs.edit().putBoolean("ratedisplay", false).commit();
                        Intent intent = new Intent(BlurMenuActivity.this, RateActivity.class);
                        startActivity(intent);
                    }

            }
        }, 300);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen and returns to whatever activity is beneath it.
                BlurMenuActivity.this.finish();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The outer switch filters out request codes other than 1 to 3; the inner switch picks the
        // blur mode for that code. If permission was denied, nothing happens and the user stays on
        // the menu.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                switch (requestCode) {
                    case 1:
                        // Code 1 is the plain blur button, so the gallery opens with "blur".
                        if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Intent intent = new Intent(BlurMenuActivity.this, GalleryActivity.class);
                            intent.putExtra("from", "menublur");
                            intent.putExtra("bluroption", "blur");
                            startActivity(intent);
                        }
                        break;
                    case 2:
                        // Code 2 belongs to the gaussian button.
                        if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Intent intent = new Intent(BlurMenuActivity.this, GalleryActivity.class);
                            intent.putExtra("from", "menublur");
                            intent.putExtra("bluroption", "gaussianblur");
                            startActivity(intent);
                        }
                        break;

                    case 3:
                        // Code 3 belongs to the box blur button.
                        if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Intent intent = new Intent(BlurMenuActivity.this, GalleryActivity.class);
                            intent.putExtra("from", "menublur");
                            intent.putExtra("bluroption", "boxblur");
                            startActivity(intent);
                        }
                        break;

                }

                break;
        }
    }


}
