/*
 * Previews one saved image and offers to share it, with a small offer shown above. onCreate titles
 * the action bar with the "imagename" extra and starts loadNativeAd. It then has Glide load the
 * "imagepath" extra into the image view. The offer follows the same flow as elsewhere:
 * OfferLoader, a pool-thread LoadAdTask that calls fetchOffers, then onOfferLoaded filling a view
 * in adContainer. The share menu item passes the same path to sharePhoto, which resolves a content
 * Uri through SharedPreferences or, failing that, through mediaUri.
 */
package landetix.blurimage;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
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

public class SavedPhotoPreview extends AppCompatActivity {

    private ImageView savedImageView;


    /**
     * Assigned by loadNativeAd. It is read on a pool thread by LoadAdTask and again in
     * onOfferLoaded for the offer text, the image URL and the button binding.
     */
    OfferLoader adLoader;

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
                    LayoutInflater inflater = LayoutInflater.from(SavedPhotoPreview.this);
                    // Only the icon, title, body and button are filled here. The offer's mediaUrl
                    // is not used by this screen.
                    nativeAdView = (LinearLayout) inflater.inflate(R.layout.customnativesmallxml, adContainer, false);
                    adContainer.addView(nativeAdView);
                    ImageView image = nativeAdView.findViewById(R.id.native_ad_icon);
                    TextView adTitle = nativeAdView.findViewById(R.id.native_ad_title);
                    TextView adText = nativeAdView.findViewById(R.id.native_ad_body);
                    Button adCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);


                    adCallToAction.setText(adLoader.currentOffer.buttonText);
                    adTitle.setText(adLoader.currentOffer.title);
                    adText.setText(adLoader.currentOffer.body);

                    adLoader.loadBanner(adLoader.currentOffer.imageUrl, image);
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
        // The thread pool executor keeps the fetch from queuing behind other AsyncTasks on the
        // default serial executor.
        new LoadAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadAdTask extends AsyncTask<Void, Void, Void> {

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

    private LinearLayout adContainer, nativeAdView;


    /**
     * The share Uri is not built from the path itself. The path is used as a key into the default
     * SharedPreferences, and the stored string is parsed as the Uri. A key with no stored value
     * yields "NA", and then MediaStore's Uri for the file is shared.
     */
    private void sharePhoto(String absolutePath) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        String imgPath = sharedPreferences.getString(absolutePath,"NA");
        Uri imageUri = imgPath.equals("NA") ? mediaUri(this, absolutePath) : Uri.parse(imgPath);
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        // The type is always image/png, whatever the file's format. The chooser lets the user pick
        // the receiving app.
        share.setType("image/png");
        startActivity(Intent.createChooser(share, "Share image"));
    }

    /** MediaStore's Uri for the image file at path, or null when MediaStore does not list it. */
    static Uri mediaUri(Context context, String path) {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // Matches the DATA column exactly against the full path. If several rows match, only the
        // first row's _ID is used, and the cursor is closed either way.
        Cursor cursor = context.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(images, cursor.getLong(0));
            }
            cursor.close();
        }
        return uri;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private Typeface typeface;
    private ActionBar actionBar;
    private SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blender_final);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        typeface = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.Muli_Regular));


        // The title is the file name that the caller passes under "imagename", shown in the Muli
        // typeface.
        String imageName = getIntent().getStringExtra("imagename");
        SpannableString s = new SpannableString(imageName);
        s.setSpan(new FontType("", typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(s);


        savedImageView = findViewById(R.id.savedimage);

        adContainer = findViewById(R.id.adview);
        // adContainer must be assigned before this call, because onOfferLoaded adds the inflated
        // view to it.
        loadNativeAd("1");

        try {
            // Glide loads the path string and scales it with fitCenter to fit the view while
            // keeping the aspect ratio. The catch only covers errors thrown while setting up the
            // request.
            Glide.with(SavedPhotoPreview.this)
                    .load(getIntent().getStringExtra("imagepath"))
                    .apply(new RequestOptions().fitCenter()
                           )

                    .into(savedImageView);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Supplies the share item that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_share,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share uses the same "imagepath" extra as the preview, and any failure while sharing is
        // only logged. Both cases still pass the item on to the superclass.
        switch(item.getItemId()){

            case R.id.share:
                try {
                    sharePhoto(getIntent().getStringExtra("imagepath"));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
