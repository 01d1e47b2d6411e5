/*
 * Shows the image named by the "path" intent extra as mirrored pairs and saves the chosen pair as
 * a PNG. Once the main frame has been measured, the image is scaled to fit the frame, and
 * horizontally, vertically and doubly flipped copies are kept in fields. The showPage methods put
 * pairs of these copies into one of two layouts and hide the other layout. Smaller copies of the
 * same four images go to a MirrorAdapter behind a horizontal RecyclerView. The next menu item
 * builds the visible layout's drawing cache on the UI thread, a background task writes it to a
 * file, and that file's path is passed to MirrorBackgroundActivity.
 */
package landetix.blurimage.mirror;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import landetix.blurimage.FontType;
import landetix.blurimage.PhotoActionListener;
import landetix.blurimage.OfferLoader;
import landetix.blurimage.R;

/**
 * Holds the four full-size bitmaps in fields, so every showPage call only swaps references and
 * never re-decodes or re-flips the image.
 */
public class MirrorActivity extends AppCompatActivity {
    /**
     * These are the two alternative layouts; every showPage method makes exactly one of them
     * visible, and onOptionsItemSelected saves whichever one is visible.
     */
    public View mirrorView1, mirrorView2;
    private MirrorAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;

    OfferLoader nativeAd;
    private LinearLayout nativeAdView;
    private LinearLayout adContainer;

    private ActionBar actionBar;
    private Typeface typeface;

    private PhotoView photoView1, photoView2;
    private PhotoView mirror2PhotoView1, mirror2PhotoView2;
    /**
     * Set on the first global layout so the Glide load starts at most once, even if the listener
     * fires again before it is removed.
     */
    private boolean imageLoaded = false;
    /**
     * scaledBitmap is the fitted source; the other three are derived from it in onResourceReady
     * and stay null until that callback has run.
     */
    private Bitmap scaledBitmap, flippedHorizontal, flippedVertical, flippedBoth;
    private RelativeLayout mainFrame;
    ProgressDialog progressDialog;
    /**
     * Written by SaveMirrorTask on a worker thread and read in its onPostExecute to build the
     * intent extra.
     */
    String savedImagePath = null;

    /**
     * Reads the drawing cache that onOptionsItemSelected built on the UI thread, so it must only
     * run after buildDrawingCache. Option 1 saves mirrorView1 and option 2 saves mirrorView2; any
     * other value writes nothing.
     */
    private void saveMirrorView(int option) throws IOException {
        if (option == 1) {
            Bitmap mirror1ScreenShot = mirrorView1.getDrawingCache();
            // The name has one-second resolution, so two saves within the same second use the same
            // path and the second overwrites the first.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            savedImagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/PNG_" + timeStamp + "_";
            // try-with-resources closes the stream even if compress throws, and the IOException
            // then reaches SaveMirrorTask.
            try (FileOutputStream outStream = new FileOutputStream(savedImagePath)) {
                mirror1ScreenShot.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
            }
        } else if (option == 2) {
            Bitmap mirror2ScreenShot = mirrorView2.getDrawingCache();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            savedImagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/PNG_" + timeStamp + "_";
            try (FileOutputStream outStream = new FileOutputStream(savedImagePath)) {
                mirror2ScreenShot.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
            }
        }
    }

    /**
     * Layout 1 with the original on the first view and its left-right mirror on the second.
     */
    public void showPage1Original() {
        mirrorView1.setVisibility(View.VISIBLE);
        mirrorView2.setVisibility(View.INVISIBLE);
        photoView1.setImageBitmap(scaledBitmap);
        photoView2.setImageBitmap(flippedHorizontal);
    }

    /**
     * Layout 1 with the same pair as showPage1Original but with the two sides exchanged.
     */
    public void showPage1Swapped() {
        mirrorView1.setVisibility(View.VISIBLE);
        mirrorView2.setVisibility(View.INVISIBLE);
        photoView1.setImageBitmap(flippedHorizontal);
        photoView2.setImageBitmap(scaledBitmap);
    }

    /**
     * Layout 1 with the original and its upside-down copy.
     */
    public void showPage1Vertical() {
        mirrorView1.setVisibility(View.VISIBLE);
        mirrorView2.setVisibility(View.INVISIBLE);
        photoView1.setImageBitmap(scaledBitmap);
        photoView2.setImageBitmap(flippedVertical);
    }

    /**
     * Layout 1 pairing the left-right mirror with the upside-down copy.
     */
    public void showPage1Mixed() {
        mirrorView1.setVisibility(View.VISIBLE);
        mirrorView2.setVisibility(View.INVISIBLE);
        photoView1.setImageBitmap(flippedHorizontal);
        photoView2.setImageBitmap(flippedVertical);
    }

    /**
     * Layout 2 with the original and its upside-down copy, arranged by the mirror2 layout rather
     * than mirror1.
     */
    public void showPage2Original() {
        mirrorView1.setVisibility(View.INVISIBLE);
        mirrorView2.setVisibility(View.VISIBLE);
        mirror2PhotoView1.setImageBitmap(scaledBitmap);
        mirror2PhotoView2.setImageBitmap(flippedVertical);
    }

    /**
     * Layout 2 with the upside-down copy first and the original second.
     */
    public void showPage2Swapped() {
        mirrorView1.setVisibility(View.INVISIBLE);
        mirrorView2.setVisibility(View.VISIBLE);
        mirror2PhotoView1.setImageBitmap(flippedVertical);
        mirror2PhotoView2.setImageBitmap(scaledBitmap);
    }

    /**
     * Layout 2 pairing the original with the copy flipped on both axes, which is the image turned
     * 180 degrees.
     */
    public void showPage2Flipped() {
        mirrorView1.setVisibility(View.INVISIBLE);
        mirrorView2.setVisibility(View.VISIBLE);
        mirror2PhotoView1.setImageBitmap(scaledBitmap);
        mirror2PhotoView2.setImageBitmap(flippedBoth);
    }

    /**
     * Layout 2 pairing the left-right mirror with the copy flipped on both axes.
     */
    public void showPage2Mixed() {
        mirrorView1.setVisibility(View.INVISIBLE);
        mirrorView2.setVisibility(View.VISIBLE);
        mirror2PhotoView1.setImageBitmap(flippedHorizontal);
        mirror2PhotoView2.setImageBitmap(flippedBoth);
    }

    /**
     * Reads only the file header (inJustDecodeBounds) and scales down, keeping the aspect ratio,
     * until the size fits reqWidth by reqHeight. Images that already fit are never enlarged.
     * Example: 4000x3000 in a 1080x1500 box becomes width 1080 and height 1080*3000/4000 = 810,
     * which already fits the height. A 1000x3000 image keeps width 1000, then its height is capped
     * to 1500 and its width becomes 1500*1000/3000 = 500.
     */
    public int[] getFitSize(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;

        int newWidth = bitmapWidth;
        int newHeight = bitmapHeight;

        if (bitmapWidth > reqWidth) {
            newWidth = reqWidth;
            newHeight = (newWidth * bitmapHeight) / bitmapWidth;
        }

        // The height check runs after the width cut, so a tall image is narrowed again, and both
        // sides end up within the box.
        if (newHeight > reqHeight) {
            newHeight = reqHeight;
            newWidth = (newHeight * bitmapWidth) / bitmapHeight;
        }
        return new int[]{newWidth, newHeight};
    }

    /**
     * Same fit-inside-box rule as getFitSize, but for dimensions already known in memory. Integer
     * division rounds down, so a side can come out one pixel short of the exact ratio.
     */
    public int[] computeScaledSize(int width, int height, int reqWidth, int reqHeight) {
        int newWidth = width;
        int newHeight = height;

        if (newWidth > reqWidth) {
            newWidth = reqWidth;
            newHeight = (newWidth * height) / width;
        }

        if (newHeight > reqHeight) {
            newHeight = reqHeight;
            newWidth = (newHeight * width) / height;
        }
        return new int[]{newWidth, newHeight};
    }

    /**
     * Scaling x by -1 mirrors the image left to right. createBitmap applies the matrix into a new
     * bitmap of the same width and height, and filtering is enabled.
     */
    Bitmap flipHorizontal(Bitmap mirrorImage) {
        Matrix mirror = new Matrix();
        mirror.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(mirrorImage, 0, 0, mirrorImage.getWidth(), mirrorImage.getHeight(),
                mirror, true);
    }

    /**
     * Builds the thumbnail set at the footer size (R.dimen.mirror_footer used as a square box) and
     * installs a new adapter. It is called from the main image's onResourceReady, so the
     * thumbnails appear after the main pair.
     */
    void loadThumbnailsIntoAdapter() {
        String path = getIntent().getStringExtra("path");
        int reqSide = getResources().getDimensionPixelSize(R.dimen.mirror_footer);
        final int[] newSize = getFitSize(path, reqSide, reqSide);
        Glide.with(this).asBitmap().load(getIntent().getStringExtra("path"))
                .apply(new RequestOptions().override(newSize[0], newSize[1])).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // The decoded bitmap is fitted again so that both sides stay inside the footer
                // square, whatever size Glide returned.
                int[] newSize = computeScaledSize(resource.getWidth(), resource.getHeight(),
                        getResources().getDimensionPixelSize(R.dimen.mirror_footer),
                        getResources().getDimensionPixelSize(R.dimen.mirror_footer));
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(resource, newSize[0], newSize[1], false);
                if (scaledBitmap != null) {
                    adapter = new MirrorAdapter(MirrorActivity.this);
                    adapter.setScaledBitmap(scaledBitmap);
                    adapter.setFlippedHorizontal(flipHorizontal(scaledBitmap));
                    adapter.setFlippedVertical(flipVerticalCopy(scaledBitmap));
                    // Flipping vertically then horizontally gives the same pixels as flippedBoth
                    // in onCreate, which flips in the other order: a pixel at (x, y) ends at
                    // (w-1-x, h-1-y) either way.
                    adapter.setFlippedBoth(flipHorizontal(flipVerticalCopy(scaledBitmap)));
                    recyclerView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Scaling y by -1 turns the image upside down; here it supplies the second flip for
     * flippedBoth.
     */
    Bitmap flipVertical(Bitmap mirrorImage) {
        Matrix mirror = new Matrix();
        mirror.preScale(1.0f, -1.0f);
        return Bitmap.createBitmap(mirrorImage, 0, 0, mirrorImage.getWidth(), mirrorImage.getHeight(),
                mirror, true);
    }

    /**
     * Registers the listener before starting the fetch, so an offer that arrives is handled by
     * onOfferLoaded. That callback inflates the small native layout into adContainer and binds the
     * text, icon and button from currentOffer.
     */
    void loadNativeAd(String slotId) {
        nativeAd = new OfferLoader(this, slotId);
        nativeAd.setListener(new PhotoActionListener() {
            @Override
            public void onOfferLoaded(String s) {
                try {
                    LayoutInflater inflater = LayoutInflater.from(MirrorActivity.this);
                    nativeAdView = (LinearLayout) inflater.inflate(R.layout.customnativesmallxml, adContainer, false);
                    adContainer.addView(nativeAdView);

                    ImageView icon = nativeAdView.findViewById(R.id.native_ad_icon);
                    TextView title = nativeAdView.findViewById(R.id.native_ad_title);
                    TextView body = nativeAdView.findViewById(R.id.native_ad_body);
                    Button cta = nativeAdView.findViewById(R.id.native_ad_call_to_action);

                    cta.setText(nativeAd.currentOffer.getCallToAction());
                    title.setText(nativeAd.currentOffer.getTitle());
                    body.setText(nativeAd.currentOffer.getBody());
                    nativeAd.loadIcon(nativeAd.currentOffer.getIcon(), icon);
                    nativeAd.bindButton(cta);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The image callbacks of PhotoActionListener have no role on this screen and are left
            // empty.
            @Override
            public void onImageSelected(String s) {

            }

            @Override
            public void onImagePicked(String s) {

            }

            @Override
            public void onImageDeleted(String s) {

            }

            @Override
            public void onImageRenamed(String s) {

            }

            @Override
            public void onImageOpened(String s) {

            }
        });
        // The fetch runs on the shared thread pool so that it does not wait behind other
        // AsyncTasks on the default serial executor.
        new NativeAdLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs fetchOffers off the UI thread; errors are only printed.
     */
    private class NativeAdLoadTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            try {
                if (nativeAd != null) {
                    nativeAd.fetchOffers();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The Integer parameter picks the layout to save (1 or 2). The Boolean result is true when the
     * write finished, and false when saveMirrorView threw.
     */
    private class SaveMirrorTask extends AsyncTask<Integer, Void, Boolean> {

        protected Boolean doInBackground(Integer... options) {
            try {
                // A value other than 1 or 2 skips both branches and still returns true, so the
                // next activity would be started with whatever savedImagePath already holds.
                if (options[0] == 1) {
                    saveMirrorView(1);
                } else if (options[0] == 2) {
                    saveMirrorView(2);
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The cache is turned off on the UI thread once the PNG is written, so the next save
            // builds a fresh snapshot.
            mirrorView1.setDrawingCacheEnabled(false);
            mirrorView2.setDrawingCacheEnabled(false);
            if (saved) {
                // Request code 1 marks the result that MirrorBackgroundActivity sends back.
                try {
                    Intent intent = new Intent(MirrorActivity.this, MirrorBackgroundActivity.class);
                    intent.putExtra("imagepath", savedImagePath);
                    startActivityForResult(intent, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog was made non-cancelable in onCreate, so it stays up until
                // onPostExecute dismisses it.
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Performs the same vertical flip as flipVertical and returns a new bitmap; the source is not
     * changed.
     */
    Bitmap flipVerticalCopy(Bitmap mirrorImage) {
        Matrix mirror = new Matrix();
        mirror.preScale(1.0f, -1.0f);
        return Bitmap.createBitmap(mirrorImage, 0, 0, mirrorImage.getWidth(), mirrorImage.getHeight(),
                mirror, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);
        // The Muli typeface is loaded from assets and applied to the action bar title through a
        // FontType span that covers the whole text.
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));

        SpannableString text = new SpannableString("Mirror Effect");
        text.setSpan(new FontType("", typeface), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(text);

        recyclerView = findViewById(R.id.my_recycler_view);
        // The list is horizontal and keeps a fixed size, so adapter changes do not trigger a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adContainer = findViewById(R.id.adview);
        // Started before the views are set up; the offer is bound asynchronously into adContainer
        // when it arrives.
        loadNativeAd("1");

        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mainFrame = findViewById(R.id.mainframe);
        mirrorView1 = findViewById(R.id.mirror1);
        mirrorView2 = findViewById(R.id.mirror2);

        // Both layouts use the ids photo_view1 and photo_view2, so each pair is looked up inside
        // its own container to get distinct views.
        photoView1 = mirrorView1.findViewById(R.id.photo_view1);
        photoView2 = mirrorView1.findViewById(R.id.photo_view2);
        // All four PhotoViews are disabled, and they are used here only to display bitmaps.
        photoView1.setEnabled(false);
        photoView2.setEnabled(false);

        mirror2PhotoView1 = mirrorView2.findViewById(R.id.photo_view1);
        mirror2PhotoView2 = mirrorView2.findViewById(R.id.photo_view2);
        mirror2PhotoView1.setEnabled(false);
        mirror2PhotoView2.setEnabled(false);

        // Load the image once, after the frame has been measured
        mainFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removing the listener first makes it run once, because the frame's measured size
                // is needed only for the first load.
                mainFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!imageLoaded) {
                    imageLoaded = true;
                    // The frame's measured width and height bound the decode size, so a large file
                    // is not loaded at full resolution.
                    final int[] newSize = getFitSize(getIntent().getStringExtra("path"),
                            mainFrame.getMeasuredWidth(), mainFrame.getMeasuredHeight());
                    Glide.with(MirrorActivity.this).asBitmap().load(getIntent().getStringExtra("path"))
                            .apply(new RequestOptions().override(newSize[0], newSize[1]))
                            .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            int[] newSize = computeScaledSize(resource.getWidth(), resource.getHeight(),
                                    mainFrame.getMeasuredWidth(), mainFrame.getMeasuredHeight());
                            scaledBitmap = Bitmap.createScaledBitmap(resource, newSize[0], newSize[1], false);
                            flippedHorizontal = flipHorizontal(scaledBitmap);
                            flippedVertical = flipVerticalCopy(scaledBitmap);
                            // flippedBoth is built from the mirrored copy, so it needs
                            // flippedHorizontal to be assigned first.
                            flippedBoth = flipVertical(flippedHorizontal);
                            showPage1Original();
                            // Page 1 in its original arrangement is shown first, and only then are
                            // the thumbnails decoded.
                            loadThumbnailsIntoAdapter();
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_next, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.next) {
            try {
                // Building the drawing cache must happen on the UI thread, so it is done here
                // before the worker thread reads it in saveMirrorView. If neither layout is
                // visible (the image has not loaded yet), nothing is saved.
                if (mirrorView1.getVisibility() == View.VISIBLE) {
                    mirrorView1.setDrawingCacheEnabled(true);
                    mirrorView1.buildDrawingCache();
                    new SaveMirrorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
                } else if (mirrorView2.getVisibility() == View.VISIBLE) {
                    mirrorView2.setDrawingCacheEnabled(true);
                    mirrorView2.buildDrawingCache();
                    new SaveMirrorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Both branches still pass the item to the superclass and return its result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * onPause and onResume only call the superclass; the bitmaps in the fields are kept as they
     * are while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
