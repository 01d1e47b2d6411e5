/*
 * Shows one finished image from the "imagepath" extra, with the "imagename" extra as the action
 * bar title in a custom font, and offers it for sharing. loadAd registers a listener on an
 * OfferLoader and then runs fetchOffers on a background thread; the listener's onOfferLoaded
 * builds a small offer view in the ad container from adLoader.currentOffer. The share item sends
 * the same path through shareImage, which looks it up in the default preferences. Back and Up both
 * return to MainActivity with FLAG_ACTIVITY_CLEAR_TOP rather than just finishing this screen.
 */
package landetix.blurimage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class BlurFinalActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private Typeface typeface;

    /**
     * Default shared preferences, read only by shareImage to turn an image path into a stored URI
     * string.
     */
    private SharedPreferences prefs;
    private ImageView savedImageView;

    //Native Ad variables
    private LinearLayout adContainer, adView;
    /**
     * Set by loadAd and read from two threads: the background task calls fetchOffers on it, and
     * the listener reads its currentOffer.
     */
    OfferLoader adLoader;
    AdLifecycleController lifecycle;

//Native Ad Methods

    void loadAd(String slotId) {
        // The listener is attached before the background task starts, so no loaded offer can
        // arrive before a listener exists.
        adLoader = new OfferLoader(this, slotId);
        // Only onOfferLoaded does any work; the other callbacks are left empty.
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
                    LayoutInflater inflater = LayoutInflater.from(BlurFinalActivity.this);
                    // The container is passed so the inflated view gets its layout params, but
                    // attachToRoot is false and the view is added on the next line; each
                    // onOfferLoaded call adds one more view.
                    adView = (LinearLayout) inflater.inflate(R.layout.customnativesmallxml, adContainer, false);
                    adContainer.addView(adView);


                    ImageView icon=adView.findViewById(R.id.native_ad_icon);
                    TextView title=adView.findViewById(R.id.native_ad_title);
                    TextView body=adView.findViewById(R.id.native_ad_body);
                    Button button=adView.findViewById(R.id.native_ad_call_to_action);
                    // All text and the image URL come from adLoader.currentOffer; any exception
                    // here is only printed, so the container keeps whatever was added before it.
                    button.setText(adLoader.currentOffer.buttonText);
                    title.setText(adLoader.currentOffer.offerName);
                    body.setText(adLoader.currentOffer.description);
                    adLoader.loadBanner(adLoader.currentOffer.imageUrl, icon);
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
        // THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        new BlurFinalAdLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }//End of loadAd method

    /**
     * Has no onPostExecute; the result reaches the screen only through the listener set in loadAd.
     */
    private class BlurFinalAdLoadTask extends AsyncTask<Void, Void, Void> {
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
     * Shares as image/png whatever the file's actual format, through a chooser titled "Share
     * image".
     */
    private void shareImage(String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The argument is used as a preferences key, not as the image URI itself. The stored
        // string is what gets shared, and MediaStore's Uri for the file when nothing is stored.
        String stored = prefs.getString(path, "NA");
        intent.putExtra(Intent.EXTRA_STREAM, stored.equals("NA") ? SavedPhotoPreview.mediaUri(this, path) : Uri.parse(stored));
        intent.setType("image/png");
        startActivity(Intent.createChooser(intent, "Share image"));
    }

    @Override
    public void onBackPressed(){
        // super is not called, so this activity stays in the back stack unless CLEAR_TOP removes
        // it when an existing MainActivity is brought forward.
        Intent intent=new Intent(BlurFinalActivity.this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur_final);

        prefs = PreferenceManager.getDefaultSharedPreferences(BlurFinalActivity.this);

        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));
        // The "imagename" extra is used as the whole title, with the custom typeface spanning all
        // of it.
        SpannableString s = new SpannableString(getIntent().getStringExtra("imagename"));
        s.setSpan(new FontType("", typeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(s);
        savedImageView = findViewById(R.id.savedimage);

        //NativeAd code
        adContainer=findViewById(R.id.adview);
        // The fetch runs in the background, so the image load below does not wait for it.
        loadAd("1");

        try {
            // fitCenter scales the image to fit inside the view while keeping its aspect ratio;
            // load errors are only printed.
            Glide.with(BlurFinalActivity.this)
                    .load(getIntent().getStringExtra("imagepath"))
                    .apply(new RequestOptions().fitCenter())
                    .into(savedImageView);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share:
                try {
                    // Passes the same extra that was displayed, so the shared image matches the
                    // one on screen.
                    shareImage(getIntent().getStringExtra("imagepath"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case android.R.id.home:
                // Up does the same as back: return to MainActivity and clear the activities above
                // it.
                Intent intent=new Intent(BlurFinalActivity.this,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }


        // Handled items still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    //Native Ad Life Cycle

    @Override
    protected void onPause() {
        super.onPause();
        // The pause state is forwarded only when a lifecycle controller is set.
        if (lifecycle != null) {
            lifecycle.setPaused(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lifecycle != null) {
            lifecycle.setPaused(false);
        }
    }

}
