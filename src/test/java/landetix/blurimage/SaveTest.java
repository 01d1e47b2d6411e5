/*
 * Robolectric tests of saving an edited photo. The blur tool's save button starts the SaveImage
 * name dialog. The dialog's result intent carries the chosen name and a PNG path under
 * Pictures/PhotoEditor/<tool folder>, and the tool, handed that result, writes the PNG and starts
 * BlurFinalActivity with the same extras. The dialog's refusals, its tool-to-folder mapping, and
 * the final screen's share and home navigation are each checked in their own test. Every test
 * calls Host.setUp first, and the static helpers, also used by SavedFilesTest, build image files
 * in external storage, where save() also keeps the MediaStore URI string in the default
 * preferences under the file's absolute path, the same key the tool's own save leaves.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/** The save dialog and the final screen. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Test
    public void blurSaveWritesPngAndOpensFinalScreen() throws Exception {
        Host.setUp();
        // A 40 by 30 red PNG in the camera folder is the photo the tool opens; its path and an
        // item URI of the images collection go in as extras.
        File photo = png(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.png"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BlurImageActivity.class);
        open.putExtra("path", photo.getAbsolutePath());
        open.putExtra("imageuri", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        open.putExtra("bluroption", "blur");
        BlurImageActivity tool = Host.start(open);
        // Waits until the tool's scaledBitmap field is set, so the save button is used only after
        // the photo has loaded.
        assertTrue(Host.waitFor(() -> tool.scaledBitmap != null));

        tool.findViewById(R.id.save).performClick();
        Intent ask = Host.nextStarted();
        assertEquals(SaveImage.class.getName(), ask.getComponent().getClassName());
        SaveImage dialog = Host.start(ask);
        Intent result = answer(dialog, "beach");
        // The dialog answers with result code 1, not RESULT_OK (-1), and the tool is later handed
        // that same code with the result.
        assertEquals(1, shadowOf(dialog).getResultCode());
        assertEquals("beach", result.getStringExtra("imagename"));
        // Key "blur" maps to folder "Blur" and the typed name gets ".png", giving
        // Pictures/PhotoEditor/Blur/beach.png.
        File saved = new File(pictures(), "Blur/beach.png");
        assertEquals(saved.getAbsolutePath(), result.getStringExtra("imagepath"));

        // The unwritable case runs first with the same request and answer; it removes its blocking
        // folder afterwards, so the next delivery can write the file.
        failsWhenUnwritable(tool, ask, result);
        shadowOf(tool).receiveResult(ask, 1, result);
        Intent fin = Host.nextStarted();
        assertEquals(BlurFinalActivity.class.getName(), fin.getComponent().getClassName());
        assertEquals("beach", fin.getStringExtra("imagename"));
        assertEquals(saved.getAbsolutePath(), fin.getStringExtra("imagepath"));
        assertNotNull(BitmapFactory.decodeFile(saved.getAbsolutePath()));
        // The tool keeps the MediaStore URI string under the saved file's absolute path; asking
        // the content resolver for its type shows it names a PNG media item.
        String uri = PreferenceManager.getDefaultSharedPreferences(tool).getString(saved.getAbsolutePath(), null);
        assertEquals("image/png", tool.getContentResolver().getType(Uri.parse(uri)));
    }

    @Test
    public void saveImageRefusesEmptyAndExistingNames() throws Exception {
        Host.setUp();
        // An existing file makes "taken" a used name in the blur folder.
        png(new File(pictures(), "Blur/taken.png"));
        SaveImage dialog = Host.start(new Intent(RuntimeEnvironment.getApplication(), SaveImage.class).putExtra("from", "blur"));

        // A refusal returns null from answer because the dialog is not finishing, and the toast
        // tells which check failed.
        assertNull(answer(dialog, ""));
        assertEquals("Enter Image Name", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        assertNull(answer(dialog, "taken"));
        assertEquals("File exist with same name", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void saveImageMapsEachToolToItsFolder() {
        Host.setUp();
        // Pairs of the "from" extra and the folder it must map to; the keys are passed exactly as
        // written, including the capitalised "Blender".
        String[][] tools = {{"blur", "Blur"}, {"Blender", "Blender"}, {"sketch", "Sketch"},
                {"cutpaste", "CutPaste"}, {"cascade", "Cascade"}, {"mirror", "Mirror"}};
        for (String[] tool : tools) {
            SaveImage dialog = Host.start(new Intent(RuntimeEnvironment.getApplication(), SaveImage.class).putExtra("from", tool[0]));
            Intent result = answer(dialog, "x");
            // The tool key is the assertion message, so a failure names the mapping that broke;
            // the next check shows the dialog also creates the folder.
            assertEquals(tool[0], new File(pictures(), tool[1] + "/x.png").getAbsolutePath(), result.getStringExtra("imagepath"));
            assertTrue(tool[0], new File(pictures(), tool[1]).isDirectory());
        }
    }

    @Test
    public void finalScreenSharesStoredUriAndGoesHome() throws Exception {
        Host.setUp();
        // Puts a saved PNG and its stored URI in place without running a tool, so the final screen
        // can be opened directly with name and path extras.
        File saved = save("Blur", "beach");
        String uri = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(saved.getAbsolutePath(), null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BlurFinalActivity.class);
        open.putExtra("imagename", "beach");
        open.putExtra("imagepath", saved.getAbsolutePath());
        BlurFinalActivity screen = Host.start(open);
        ImageView image = screen.findViewById(R.id.savedimage);
        // The image appears after start, so the drawable is awaited before the title, taken from
        // "imagename", is checked.
        assertTrue(Host.waitFor(() -> image.getDrawable() != null));
        assertEquals("beach", screen.getSupportActionBar().getTitle().toString());

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent chooser = Host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser whose EXTRA_INTENT is an ACTION_SEND, and the stream it
        // sends is the stored URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(uri), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back and the action bar's home item must both lead to MainActivity with CLEAR_TOP.
        screen.onBackPressed();
        assertHome(Host.nextStarted());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertHome(Host.nextStarted());
    }

    private static void assertHome(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Checked with a bitwise and, so other flags on the intent don't matter.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Types the name and taps save; the result intent, or null when the dialog stays open. */
    private static Intent answer(SaveImage dialog, String name) {
        ((EditText) dialog.findViewById(R.id.savefile)).setText(name);
        dialog.findViewById(R.id.save).performClick();
        // Runs main-looper work posted by the click, over 100 ms of simulated time, before the
        // dialog's state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A finishing dialog means the name was accepted; otherwise null signals it stayed open.
        return dialog.isFinishing() ? shadowOf(dialog).getResultIntent() : null;
    }

    /**
     * Hands the tool the save dialog's answer while a folder stands at the PNG's path, so the PNG
     * can't be written: the tool reports no success and opens no final screen.
     */
    static void failsWhenUnwritable(Activity tool, Intent request, Intent answer) {
        File blocked = new File(answer.getStringExtra("imagepath"));
        // mkdirs must succeed, which also shows nothing was at the PNG path yet; a directory there
        // makes writing the file fail.
        assertTrue(blocked.mkdirs());
        // Clearing toasts and recorded started activities first means the null checks below can
        // only reflect this one delivery.
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(tool).receiveResult(request, 1, answer);
        assertNull(Host.nextStarted());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Removes the still-empty blocking directory so the caller's later delivery can create the
        // file.
        blocked.delete();
    }

    /** Saves a PNG the way the tools do: through MediaStore, its URI kept under its path. */
    static File save(String tool, String name) throws Exception {
        // An unstarted plain Activity is enough to reach the content resolver and the preferences.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // With the image/png type the provider appends ".png" to the display name, so the item
        // lands at pictures()/<tool>/<name>.png, the file built below.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PhotoEditor/" + tool + "/");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File file = new File(pictures(), tool + "/" + name + ".png");
        // commit writes synchronously, so the URI is readable as soon as save returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(file.getAbsolutePath(), uri.toString()).commit();
        return file;
    }

    static File png(File file) throws Exception {
        // Writes straight to disk with no insert call and no stored URI, for tests that need a
        // saved image without one.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File pictures() {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/PhotoEditor");
    }

    private static Bitmap bitmap() {
        // A 40 by 30 bitmap filled red: small, but a decodable PNG once compressed.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }
}
