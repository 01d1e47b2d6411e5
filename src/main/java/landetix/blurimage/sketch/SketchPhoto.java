/*
 * Activity that shows the picture named by the "path" extra and lets the user apply a GPU sketch
 * filter and a colour-invert filter, reset the picture, and save the result. Filters run in
 * FilterTask on the thread pool and replace currentBitmap, so each filter works on the output of
 * the one before. Each filter button is marked selected after use and cannot be applied again
 * until loadImage clears it. Saving opens SaveImage for a result; onActivityResult then takes the
 * chosen name and path and runs SaveTask, which writes a PNG and opens BlurFinalActivity. An offer
 * view is loaded into the adview container through OfferLoader during onCreate.
 */
package landetix.blurimage.sketch;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;

import landetix.blurimage.BlurFinalActivity;
import landetix.blurimage.FontType;
import landetix.blurimage.OfferLoader;
import landetix.blurimage.PhotoActionListener;
import landetix.blurimage.R;
import landetix.blurimage.SaveImage;
import landetix.blurimage.util.BitmapDecoder;

public class SketchPhoto extends AppCompatActivity {

	/**
	 * The image being edited. Filters read it and replace it with their output, loadImage replaces
	 * it with a fresh decode, and SaveTask writes it out.
	 */
	private Bitmap currentBitmap;
	/**
	 * Besides normal settings, this holds saved-image path to content URI pairs written by
	 * saveBitmap and scanMediaFile.
	 */
	private SharedPreferences preferences;
	private ActionBar actionBar;
	private Typeface typeface;
	/**
	 * Shared by FilterTask and SaveTask; it is made non-cancelable in onCreate, so the user cannot
	 * dismiss it while background work runs.
	 */
	ProgressDialog progressDialog;
	private ImageView imageView;
	private View sketchButton;
	private View invertButton;
	private View resetButton;
	/**
	 * imageName and imagePath are filled only from the SaveImage result and are null until then.
	 */
	String imageName = null;
	String imagePath = null;
	/**
	 * Built once in onCreate and shown again on each reset tap.
	 */
	AlertDialog resetDialog = null;
	/**
	 * Created by loadNativeAd; AdLoadTask and the offer listener both read it.
	 */
	OfferLoader nativeAdHelper;
	private LinearLayout adContainer;
	private LinearLayout nativeAdView;


	/** Load image into ImageView. */
	private void loadImage(String path) {
		// A null or empty path leaves the current image and the button states untouched.
		if (path != null && path.length() > 0) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// The decode bound is the shorter screen side divided by 0.55. On a 1080 by 1920
			// screen, 1080 / 0.55 = 1963.6, which is truncated to 1963 pixels per side.
			int maxSide = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 0.55);
			Uri imageUri = Uri.parse(path);
			currentBitmap = BitmapDecoder.decodeBitmap(this, imageUri, maxSide,
					maxSide);
			// Clearing every selected state re-enables both filters and the reset button for the
			// freshly decoded image.
			sketchButton.setSelected(false);
			invertButton.setSelected(false);
			resetButton.setSelected(false);
			imageView.setImageBitmap(currentBitmap);
		}
	}
	/**
	 * Runs the sketch filter over currentBitmap. Any exception returns null, which FilterTask shows as an
	 * error toast.
	 */
	private Bitmap sketchBitmap() {
		try {
			GPUImage gpuImage = new GPUImage(SketchPhoto.this);
			gpuImage.setImage(currentBitmap);
			GPUImageSketchFilter filter = new GPUImageSketchFilter();
			gpuImage.setFilter(filter);
			return gpuImage.getBitmapWithFilterApplied();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same steps as sketchBitmap but with colour inversion. After a sketch, it inverts the
	 * sketched image, because currentBitmap holds the last result.
	 */
	private Bitmap invertBitmap() {
		try {
			GPUImage gpuImage = new GPUImage(SketchPhoto.this);
			gpuImage.setImage(currentBitmap);
			GPUImageColorInvertFilter filter = new GPUImageColorInvertFilter();
			gpuImage.setFilter(filter);
			return gpuImage.getBitmapWithFilterApplied();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs the filter named by its first parameter off the main thread. onPreExecute and
	 * onPostExecute run on the main thread and bracket that work with the progress dialog.
	 */
	private class FilterTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// Names match case-insensitively; any other name yields null, which leads to the error
			// toast.
			if (params[0].equalsIgnoreCase("sketch")) {
				return sketchBitmap();

			} else if (params[0].equalsIgnoreCase("invert")) {
				return invertBitmap();
			}
			return null;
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

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				try {
					// The result replaces currentBitmap, so the next filter and a later save both
					// use it.
					currentBitmap = bitmap;
					imageView.setImageBitmap(currentBitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					Toast.makeText(SketchPhoto.this, "Error occured",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * On Android Q and above the image is inserted through MediaStore under
	 * Pictures/PhotoEditor/Sketch, and preferences map imagePath to the new content URI. An
	 * IOException there deletes the half-written entry and propagates to SaveTask.
	 * Below Q the file is written to imagePath directly, and write errors propagate to SaveTask.
	 */
	private void saveBitmap(Bitmap bitmap) throws IOException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Uri uri = null;
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PhotoEditor/Sketch/");
				uri = getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

				// try-with-resources closes the stream before the preferences entry is written, so
				// the mapping is stored only when the write ends without an IOException.
				try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
					// The quality value has no effect for lossless PNG.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.flush();
				}
				// The key is the imagePath string from SaveImage and the value is the new content
				// URI. commit writes synchronously, which runs on SaveTask's background thread.
				preferences.edit().putString(imagePath, uri.toString()).commit();
			} catch (IOException e) {
				e.printStackTrace();
				if (uri != null) {
					try {
						// Don't leave an orphan entry in the MediaStore
						getContentResolver().delete(uri, null, null);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				throw e;
			}
		} else {
			// Below Q, imagePath is used as a file path; the file is created or overwritten.
			try (FileOutputStream fos = new FileOutputStream(imagePath)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			}
			// Scan failures are only logged, so a written file still counts as saved.
			try {
				scanMediaFile(imagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Scan file after file is saved */
	void scanMediaFile(String imagePath) {
		// The scan completes asynchronously. When it yields a URI, the path is mapped to that URI
		// in preferences, the same pairing the Q branch stores; a null URI stores nothing.
		MediaScannerConnection.scanFile(
				this, new String[]{imagePath}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						if (uri != null) {
							preferences.edit().putString(path, uri.toString()).commit();
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 matches the SaveImage launch in onOptionsItemSelected. Only result code 1
		// triggers a save, using the returned name and path, and the save is skipped while no
		// image is loaded.
		if (requestCode == 1
				&& resultCode == 1) {
			imageName = intent.getStringExtra("imagename");
			imagePath = intent.getStringExtra("imagepath");
			if (currentBitmap != null) {
				try {
					new SaveTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sketch_photo);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(SketchPhoto.this);
		typeface = Typeface.createFromAsset(getAssets(), getResources()
				.getString(R.string.Muli_Regular));
		SpannableString titleString = new SpannableString("Photo Sketch");
		titleString.setSpan(
				new FontType("", typeface), 0, titleString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(titleString);
		adContainer = findViewById(R.id.adview);
		// Starts loading offers early; it needs only adContainer, which is found just above.
		loadNativeAd("1");
		try {
			progressDialog = new ProgressDialog(SketchPhoto.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These views must be found before loadImage runs, because it sets their selected states
		// and the image.
		imageView = findViewById(R.id.imgsketch);
		sketchButton = findViewById(R.id.sketch);
		invertButton = findViewById(R.id.invert);
		resetButton = findViewById(R.id.reset);
		ImageView icon = resetButton.findViewById(R.id.imgeditor);
		TextView resetText = resetButton.findViewById(R.id.txteditor);
		icon.setImageDrawable(ContextCompat.getDrawable(SketchPhoto.this,R.drawable.ic_reset));
		resetText.setText("Reset");

		loadImage(getIntent().getStringExtra("path"));

		sketchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The selected state blocks applying the sketch again until loadImage clears it; a
				// tap in the meantime does nothing.
				if (!sketchButton.isSelected()) {
					sketchButton.setSelected(true);
					try {
						new FilterTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "sketch");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		});
		invertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!invertButton.isSelected()) {
					invertButton.setSelected(true);
					try {
						new FilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "invert");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
		// Non-cancelable, so only Yes or No closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		resetDialog = builder.create();
		resetDialog.setCancelable(false);
		resetDialog.setMessage("Do you want to reset ?");
		resetDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// loadImage clears the reset button's selected state again right after it
						// is set. With no path extra, loadImage does nothing and reset stays
						// selected.
						if (!resetButton.isSelected()) {
							resetButton.setSelected(true);
							loadImage(getIntent().getStringExtra("path"));
						}
					}
				});
		resetDialog.setButton(
				AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDialog.show();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		// With no image, the toast shows and break leaves the switch, so SaveImage is not opened.
		case R.id.save:
			try {
				if (currentBitmap == null) {
					Toast.makeText(this, "Error occured", Toast.LENGTH_SHORT).show();
					break;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			Intent intent = new Intent(SketchPhoto.this,
					SaveImage.class);
			intent.putExtra("from", "sketch");
			// The reply comes back in onActivityResult, where result code 1 starts SaveTask.
			startActivityForResult(intent, 1);

			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any exception from saveBitmap becomes false, which only dismisses the dialog. True shows a
	 * toast and opens BlurFinalActivity with the same name and path.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Reads currentBitmap at run time, so a filter finishing meanwhile changes what
				// gets written.
				saveBitmap(currentBitmap);
			} catch (Exception e) {
				return false;
			}
			return true;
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

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result) {
				try {
				Toast.makeText(SketchPhoto.this,
						"Image saved successfully", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Intent intent = new Intent(SketchPhoto.this,
							BlurFinalActivity.class);
					intent.putExtra("imagename", imageName);
					intent.putExtra("imagepath", imagePath);
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	void loadNativeAd(String slotId) {
		// Each call replaces the helper for the given slot and starts a new fetch below.
		nativeAdHelper = new OfferLoader(this, slotId);
		// The listener is attached before AdLoadTask starts, so the callback is in place when
		// offers arrive. Only onOfferLoaded does work: it inflates the offer view into adContainer
		// and fills it from currentOffer. Any failure there is logged and leaves the container as
		// it is.
		nativeAdHelper.setListener(new PhotoActionListener() {
			@Override
			public void onImageSelected(String path) {

			}

			@Override
			public void onImagePicked(String picturePath) {

			}

			@Override
			public void onOfferLoaded(String picturePath) {
				try {
					LayoutInflater inflater = LayoutInflater.from(SketchPhoto.this);
					nativeAdView =
							(LinearLayout)
									inflater.inflate(
											R.layout.customnativesmallxml,
											adContainer,
											false);
					adContainer.addView(nativeAdView);
					ImageView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
					TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
					TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
					Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);
					nativeAdCallToAction.setText(nativeAdHelper.currentOffer.getCallToAction());
					nativeAdTitle.setText(nativeAdHelper.currentOffer.getTitle());
					nativeAdBody.setText(nativeAdHelper.currentOffer.getBody());
					nativeAdHelper.loadBanner(nativeAdHelper.currentOffer.getIcon(), nativeAdIcon);
					nativeAdHelper.bindButton(nativeAdCallToAction);
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onImageDeleted(String picturePath) {

			}

			@Override
			public void onImageRenamed(String picturePath) {

			}

			@Override
			public void onImageOpened(String imagePath) {

			}
		});
		new AdLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

	/**
	 * Calls fetchOffers off the main thread; errors are only logged, and the listener set in
	 * loadNativeAd handles any loaded offer.
	 */
	private class AdLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if(nativeAdHelper!=null) {
					nativeAdHelper.fetchOffers();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return null;
		}
	}
}
