/*
 * Robolectric tests of the saved-images screens. SavedFileOptions picks a tool. SavedImages lists
 * that tool's PNGs under Pictures/PhotoEditor, newest first, with name and size; a row opens
 * SavedPhotoPreview, and a row's delete button removes both row and file. Files come from
 * SaveTest's helpers, either with a stored MediaStore URI (save) or without one (png), and sharing
 * is checked to use the stored URI when there is one and the media item otherwise. The list is
 * read back through its RecyclerView after a forced layout.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The saved-files screens. */
@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {

    @Test
    public void savedFilesFromHomeListDeleteAndPreview() throws Exception {
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted and "verified" is set, so the launch leads past the
        // consent screen to MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("verified", true).commit();
        File older = SaveTest.save("Blur", "older");
        // A fixed timestamp far below the current clock puts "older" behind "newer", which keeps
        // the time it was written.
        older.setLastModified(1000000000000L);
        File newer = SaveTest.save("Blur", "newer");
        String newerUri = PreferenceManager.getDefaultSharedPreferences(app).getString(newer.getAbsolutePath(), null);

        Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity home = Host.start(Host.nextStarted());
        home.findViewById(R.id.savedfiles).performClick();
        SavedFileOptions options = Host.start(Host.nextStarted());
        options.findViewById(R.id.blur).performClick();
        SavedImages list = Host.start(Host.nextStarted());
        // Newest first: "newer.png" heads the list, so row 0 below is that file.
        assertEquals(List.of("newer.png", "older.png"), rows(list, R.id.albumname));

        row(list, 0).performClick();
        Intent preview = Host.nextStarted();
        assertEquals(SavedPhotoPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), preview.getStringExtra("imagepath"));
        SavedPhotoPreview screen = Host.start(preview);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The preview shares the URI stored for the file's path.
        assertEquals(Uri.parse(newerUri), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row(list, 0).findViewById(R.id.delete).performClick();
        // Lets the delete's pending work finish before the list and the disk are read again.
        Host.settle();
        assertEquals(List.of("older.png"), rows(list, R.id.albumname));
        assertFalse(newer.exists());
        assertTrue(older.exists());
    }

    @Test
    public void listShowsSizesNewestFirst() throws Exception {
        Host.setUp();
        // 3 * 1024 * 1024 bytes must show as "3 MB" and 1536 as 1536 / 1024 = "1.5 kB"; 500 stays
        // in bytes and an empty file shows as a bare "0".
        long[] sizes = {0, 500, 1536, 3 * 1024 * 1024};
        for (int i = 0; i < sizes.length; i++) {
            File file = new File(SaveTest.pictures(), "Cascade/" + i + ".png");
            file.getParentFile().mkdirs();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // setLength gives each file an exact size with no image content; only the .png
                // name, the size and the time matter to the list.
                out.setLength(sizes[i]);
            }
            // Times one second apart rising with i, so file 3 is the newest and comes first.
            file.setLastModified(1000000000000L + i * 1000L);
        }
        SavedImages list = open("cascade");
        assertEquals(List.of("3.png", "2.png", "1.png", "0.png"), rows(list, R.id.albumname));
        assertEquals(List.of("3 MB", "1.5 kB", "500 B", "0"), rows(list, R.id.filesize));
    }

    @Test
    public void withoutStoredUriShareAndDeleteUseTheMediaItem() throws Exception {
        Host.setUp();
        // png() stores no URI, so the preview has to find the image's MediaStore item itself; the
        // provider reporting image/png for the shared stream shows it did.
        SaveTest.png(new File(SaveTest.pictures(), "Mirror/a.png"));
        SaveTest.png(new File(SaveTest.pictures(), "Mirror/b.png"));
        SavedImages list = open("mirror");
        row(list, 0).performClick();
        SavedPhotoPreview screen = Host.start(Host.nextStarted());
        shadowOf(screen).clickMenuItem(R.id.share);
        Uri stream = Host.nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", screen.getContentResolver().getType(stream));

        row(list, 0).findViewById(R.id.delete).performClick();
        Host.settle();
        assertEquals(1, rows(list, R.id.albumname).size());
        // One file left on disk as well as one row, so delete removed a file and not just the row.
        assertEquals(1, new File(SaveTest.pictures(), "Mirror").list().length);
    }

    @Test
    public void emptyFolderSaysNoSavedImages() {
        Host.setUp();
        // No Sketch folder exists, so the list has nothing to show and says so in a toast.
        open("sketch");
        assertEquals("No Saved Images", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolButtonAsksStorageThenOpensItsList() {
        Host.setUp();
        SavedFileOptions options = Host.start(new Intent(RuntimeEnvironment.getApplication(), SavedFileOptions.class));
        options.findViewById(R.id.blender).performClick();
        // Without granted storage permission the tool button first starts a permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Host.nextStarted().getAction());
        int code = shadowOf(options).getLastRequestedPermission().requestCode;
        // The grant is delivered by hand with the request code the shadow recorded; the list then
        // opens with the tool key "blender" as "from".
        options.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = Host.nextStarted();
        assertEquals(SavedImages.class.getName(), next.getComponent().getClassName());
        assertEquals("blender", next.getStringExtra("from"));
    }

    private static SavedImages open(String from) {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), SavedImages.class)
                .putExtra("from", from).putExtra("show", false));
    }

    private static RecyclerView recycler(SavedImages list) {
        return list.findViewById(R.id.my_recycler_view);
    }

    private static View row(SavedImages list, int position) {
        // findViewByPosition gives null for a position that has not been laid out.
        return recycler(list).getLayoutManager().findViewByPosition(position);
    }

    /** The texts of the given view in each row, top to bottom. */
    private static List<String> rows(SavedImages list, int id) {
        RecyclerView recycler = recycler(list);
        // An exact 480 by 4000 pixel measure and layout makes the RecyclerView lay out its rows;
        // the height leaves room for every row these tests create, so each position has a view.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // The view with the given id in each row is a CustomTextView.
            texts.add(((CustomTextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
