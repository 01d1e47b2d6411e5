/*
 * Tests the gallery by writing small PNGs under external storage, starting GalleryActivity with a
 * from extra, opening an album by its label and tapping a cell in the photo grid. The from value
 * decides the outcome. Menu values start a tool with the photo's path and a media uri, while
 * picker values end the gallery with a result code and the path. Other checks cover newest-first
 * order, going back to the album list and the text shown when there are no photos.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import landetix.blurimage.cascade.CascadeActivity;
import landetix.blurimage.cutpaste.CutPasteActivity;
import landetix.blurimage.mirror.MirrorActivity;
import landetix.blurimage.sketch.SketchPhoto;

/** The gallery's albums, an album's photos newest first, and where a picked photo goes. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void albumShowsItsPhotosNewestFirstAndPickOpensTheBlurEditor() throws Exception {
        Host.setUp();
        // The modified times set here are what place newer before older in the album.
        File older = photo("DCIM/Camera/older.png", Color.RED, 1_000_000L);
        File newer = photo("DCIM/Camera/newer.png", Color.BLUE, 2_000_000L);
        // A photo in a second folder, so the album list gets a second entry, named after that
        // folder.
        photo("Pictures/Screenshots/shot.png", Color.GREEN, 3_000_000L);

        GalleryActivity gallery = Host.start(galleryIntent("menublur").putExtra("bluroption", "blur"));
        ListView albums = gallery.findViewById(R.id.albumlist);
        assertEquals(Arrays.asList("Camera", "Screenshots"), Host.texts(albums));

        openAlbum(gallery, "Camera");
        assertEquals(View.GONE, albums.getVisibility());
        RecyclerView grid = gallery.findViewById(R.id.my_recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 1 is the older photo because the grid lists the newest first.
        tapPhoto(gallery, 1);
        Intent editor = Host.nextStarted();
        assertEquals(BlurImageActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), editor.getStringExtra("path"));
        tapPhoto(gallery, 0);
        editor = Host.nextStarted();
        assertEquals(newer.getAbsolutePath(), editor.getStringExtra("path"));
        // bluroption is passed on unchanged from the gallery's own intent.
        assertEquals("blur", editor.getStringExtra("bluroption"));
        // The imageuri extra must open to the picked file's content; the blue pixel tells it apart
        // from the red older photo.
        try (InputStream in = gallery.getContentResolver().openInputStream(Uri.parse(editor.getStringExtra("imageuri")))) {
            assertEquals(Color.BLUE, BitmapFactory.decodeStream(in).getPixel(0, 0));
        }

        // Back, pressed inside an album, shows the album list again.
        gallery.getOnBackPressedDispatcher().onBackPressed();
        Host.settle();
        assertEquals(View.VISIBLE, albums.getVisibility());
    }

    @Test
    public void noPhotosShowsTheEmptyText() {
        Host.setUp();
        GalleryActivity gallery = Host.start(galleryIntent("menublur"));
        assertTrue(Host.texts(gallery.getWindow().getDecorView()).contains("No photos found"));
    }

    @Test
    public void menuValuesOpenTheirTool() throws Exception {
        Host.setUp();
        File picked = photo("DCIM/Camera/a.png", Color.RED, 1_000_000L);
        // Each row holds a from value, the tool class it must start, and whether the gallery must
        // finish after starting it; only menublender expects the gallery to finish.
        Object[][] routes = {
                {"menublender", PhotoBlenderActivity.class, true},
                {"menusketch", SketchPhoto.class, false},
                {"menucutpaste", CutPasteActivity.class, false},
                {"menucascade", CascadeActivity.class, false},
                {"menumirror", MirrorActivity.class, false},
        };
        for (Object[] route : routes) {
            GalleryActivity gallery = Host.start(galleryIntent((String) route[0]));
            openAlbum(gallery, "Camera");
            tapPhoto(gallery, 0);
            Intent tool = Host.nextStarted();
            assertEquals(((Class<?>) route[1]).getName(), tool.getComponent().getClassName());
            assertEquals(picked.getAbsolutePath(), tool.getStringExtra("path"));
            assertTrue(tool.getStringExtra("imageuri").startsWith("content://media/external/images/media/"));
            assertEquals((String) route[0], route[2], gallery.isFinishing());
        }
    }

    @Test
    public void pickerValuesReturnThePhotoWithTheirResultCode() throws Exception {
        Host.setUp();
        File picked = photo("DCIM/Camera/a.png", Color.RED, 1_000_000L);
        // Each pair holds a from value and the result code the gallery must return; only
        // photoblenderF uses 2.
        Object[][] pickers = {{"photoblenderB", 1}, {"photoblenderF", 2}, {"cutpasteB", 1}, {"mirrorB", 1}};
        for (Object[] picker : pickers) {
            GalleryActivity gallery = Host.start(galleryIntent((String) picker[0]));
            openAlbum(gallery, "Camera");
            tapPhoto(gallery, 0);
            assertEquals((String) picker[0], picker[1], shadowOf(gallery).getResultCode());
            assertEquals(picked.getAbsolutePath(), shadowOf(gallery).getResultIntent().getStringExtra("path"));
            assertTrue(gallery.isFinishing());
            assertEquals(null, Host.nextStarted());
        }
    }

    private static Intent galleryIntent(String from) {
        return new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("from", from);
    }

    private static void openAlbum(GalleryActivity gallery, String name) {
        ListView albums = gallery.findViewById(R.id.albumlist);
        int position = Host.texts(albums).indexOf(name);
        // The album is found by its label, so the list's order does not matter here, and its
        // position also serves as the item id.
        albums.performItemClick(albums.getChildAt(position), position, position);
        Host.settle();
    }

    private static void tapPhoto(GalleryActivity gallery, int position) {
        RecyclerView grid = gallery.findViewById(R.id.my_recycler_view);
        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, so only
        // cells already on screen can be tapped. The tap goes to the cell's selector view.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.selector).performClick();
    }

    /** A small PNG under external storage, with the given colour and time. */
    private static File photo(String path, int color, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }
}
