/*
 * Exercises the mirror feature on a generated 640x400 photo whose four coloured quarters show each
 * flip in a single top-left pixel. open() starts MirrorActivity with "path" and "imageuri" extras
 * and waits until its row list has an adapter. click() taps a row by adapter position and lets the
 * page redraw. The main test follows the user's path: pick a layout, go to the background screen,
 * which receives the mirrored image as a file through "imagepath", pick a background through a
 * faked gallery result, set each layer's opacity and save through CascadeTest's helpers. Other
 * tests check that opacity survives recreation, that each row's halves are flipped as expected and
 * the arithmetic that fits a photo into a box.
 */
package landetix.blurimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import landetix.blurimage.mirror.MirrorActivity;
import landetix.blurimage.mirror.MirrorBackgroundActivity;

/** The mirror layouts, the background screen with its opacity bars, the fit-size rules and the save. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

    @Test
    public void mirrorThenBackgroundThenSave() throws Exception {
        Host.setUp();
        MirrorActivity mirror = open();
        // Row 5 is a one-above-the-other layout, so the written image should take the size of
        // mirrorView2.
        click(mirror, 5);
        shadowOf(mirror).clickMenuItem(R.id.next);
        Intent next = Host.nextStarted();
        assertEquals(MirrorBackgroundActivity.class.getName(), next.getComponent().getClassName());
        // The image handed to the next screen is decoded from disk and must match the shown page's
        // pixel size exactly.
        Bitmap mirrored = BitmapFactory.decodeFile(next.getStringExtra("imagepath"));
        assertEquals(mirror.mirrorView2.getWidth(), mirrored.getWidth());
        assertEquals(mirror.mirrorView2.getHeight(), mirrored.getHeight());

        MirrorBackgroundActivity screen = Host.start(next);
        ImageView foreground = screen.findViewById(R.id.foregroundimg);
        ImageView background = screen.findViewById(R.id.backgroundimg);
        // The foreground photo loads off the main thread, so the test polls until the ImageView
        // has a drawable.
        assertTrue(Host.waitFor(() -> foreground.getDrawable() != null));
        // The background layer can't be chosen before it has a photo.
        screen.findViewById(R.id.backgroundimage).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.backgroundseekbar).getVisibility());

        // The background button opens the gallery with "mirrorB". The test fills in the extras a
        // pick would return and delivers them with result code 1, using the same intent as the
        // data.
        screen.findViewById(R.id.background).performClick();
        Intent pick = Host.nextStarted();
        assertEquals(GalleryActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("mirrorB", pick.getStringExtra("from"));
        pick.putExtra("path", CascadeTest.photo("sky.png", 200, 200).getAbsolutePath());
        pick.putExtra("imageuri", "content://media/external/images/media/2");
        shadowOf(screen).receiveResult(pick, 1, pick);
        // Lets the background photo load before its drawable and bar are checked.
        Host.settle();
        assertNotNull(background.getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.backgroundseekbar).getVisibility());

        // Each bar sets the opacity of its own layer only.
        ((SeekBar) screen.findViewById(R.id.backgroundseekbar)).setProgress(40);
        // The foreground bar only shows after its layer is tapped.
        screen.findViewById(R.id.foregroundimage).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.foregroundseekbar).getVisibility());
        ((SeekBar) screen.findViewById(R.id.foregroundseekbar)).setProgress(70);
        // Progress is read as a fraction of 100: 40 gives alpha 0.4 on the background and 70 gives
        // 0.7 on the foreground.
        assertEquals(0.4f, background.getAlpha(), 0.001f);
        assertEquals(0.7f, foreground.getAlpha(), 0.001f);

        screen.findViewById(R.id.save).performClick();
        // The save button opens a name prompt; CascadeTest.save answers it with this name and
        // returns the written path.
        String path = CascadeTest.save(screen, "mirror one");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/PhotoEditor/Mirror/mirror one.png").getAbsolutePath(), path);
        CascadeTest.assertSaved(screen, path);
    }

    @Test
    public void foregroundOpacityOutlivesRecreation() throws Exception {
        Host.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MirrorBackgroundActivity.class);
        intent.putExtra("imagepath", quarters().getAbsolutePath());
        // A controller is built here instead of using Host.start, so the test can call recreate on
        // it.
        ActivityController<MirrorBackgroundActivity> controller = Robolectric.buildActivity(MirrorBackgroundActivity.class, intent).setup();
        assertTrue(Host.waitFor(() -> ((ImageView) controller.get().findViewById(R.id.foregroundimg)).getDrawable() != null));
        ((SeekBar) controller.get().findViewById(R.id.foregroundseekbar)).setProgress(70);

        controller.recreate();
        // The recreated instance loads its photo again, so the test waits for it before checking
        // the bar and alpha.
        assertTrue(Host.waitFor(() -> ((ImageView) controller.get().findViewById(R.id.foregroundimg)).getDrawable() != null));
        assertEquals(70, ((SeekBar) controller.get().findViewById(R.id.foregroundseekbar)).getProgress());
        assertEquals(0.7f, controller.get().findViewById(R.id.foregroundimg).getAlpha(), 0.001f);
    }

    @Test
    public void eachRowShowsItsLayoutAndPicksIt() throws Exception {
        Host.setUp();
        MirrorActivity mirror = open();
        // Per row: the layout (1 side by side, 2 one above the other) and the top-left colours
        // of its two halves: red the photo, green mirrored left to right, blue top to bottom,
        // yellow both.
        int r = Color.RED, g = Color.GREEN, b = Color.BLUE, y = Color.YELLOW;
        // Quarters are red top left, green top right, blue bottom left and yellow bottom right.
        // Row 1 ({1, g, r}) is side by side, with the first half flipped left to right so its
        // top-left pixel comes from the green quarter.
        int[][] rows = {{1, r, g}, {1, g, r}, {1, r, b}, {1, g, b}, {2, r, b}, {2, b, r}, {2, r, y}, {2, g, y}};
        for (int i = 0; i < rows.length; i++) {
            View row = click(mirror, i);
            // The panel is the thumbnail inside the row, and the page is the full-size view that
            // the row picks. The other page must be hidden.
            View panel = row.findViewById(rows[i][0] == 1 ? R.id.mirror1 : R.id.mirror2);
            View page = rows[i][0] == 1 ? mirror.mirrorView1 : mirror.mirrorView2;
            View other = rows[i][0] == 1 ? mirror.mirrorView2 : mirror.mirrorView1;
            assertEquals("row " + i, View.VISIBLE, panel.getVisibility());
            assertEquals("row " + i, View.VISIBLE, page.getVisibility());
            assertEquals("row " + i, View.INVISIBLE, other.getVisibility());
            for (int half = 0; half < 2; half++) {
                int id = half == 0 ? R.id.photo_view1 : R.id.photo_view2;
                // The same colour must appear at (0,0) in both the thumbnail and the page half.
                assertEquals("row " + i + " thumbnail " + half, rows[i][1 + half], bitmap(panel, id).getPixel(0, 0));
                assertEquals("row " + i + " page " + half, rows[i][1 + half], bitmap(page, id).getPixel(0, 0));
            }
        }
    }

    @Test
    public void fitSizesStayWithinTheBoxWithoutScalingUp() throws Exception {
        Host.setUp();
        // get() without setup skips onCreate, so both size methods are called on a bare instance.
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).get();
        // Smaller than the box, wider, taller, and wider then still taller.
        assertArrayEquals(new int[]{100, 50}, activity.getFitSize(CascadeTest.photo("small.png", 100, 50).getPath(), 320, 320));
        // 640x320 into 320x320 is limited by width at a scale of 0.5, which gives 320x160.
        assertArrayEquals(new int[]{320, 160}, activity.getFitSize(CascadeTest.photo("wide.png", 640, 320).getPath(), 320, 320));
        // 100x400 into 320x200 is limited by height at a scale of 0.5, which gives 50x200.
        assertArrayEquals(new int[]{50, 200}, activity.getFitSize(CascadeTest.photo("tall.png", 100, 400).getPath(), 320, 200));
        assertArrayEquals(new int[]{160, 320}, activity.getFitSize(CascadeTest.photo("big.png", 640, 1280).getPath(), 320, 320));

        // computeScaledSize takes the sizes directly and must give the same results as getFitSize,
        // which reads them from the file.
        assertArrayEquals(new int[]{100, 50}, activity.computeScaledSize(100, 50, 320, 320));
        assertArrayEquals(new int[]{320, 160}, activity.computeScaledSize(640, 320, 320, 320));
        assertArrayEquals(new int[]{50, 200}, activity.computeScaledSize(100, 400, 320, 200));
        assertArrayEquals(new int[]{160, 320}, activity.computeScaledSize(640, 1280, 320, 320));
    }

    /** Taps the thumbnail row at the adapter position; returns the row. */
    private static View click(MirrorActivity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.my_recycler_view);
        // A row must be laid out to have a view holder, so the list scrolls to it and settles
        // first. Otherwise the holder lookup returns null.
        rows.scrollToPosition(position);
        Host.settle();
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        // Lets the next frame lay out the page with its new photos.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return row;
    }

    private static MirrorActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MirrorActivity.class);
        intent.putExtra("path", quarters().getAbsolutePath());
        intent.putExtra("imageuri", "content://media/external/images/media/1");
        MirrorActivity activity = Host.start(intent);
        // The adapter is set once the rows have been built, which happens after the photo loads.
        // The extra settle lets the rows be bound.
        assertTrue(Host.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter() != null));
        Host.settle();
        return activity;
    }

    private static Bitmap bitmap(View parent, int id) {
        // The cast assumes the ImageView holds a BitmapDrawable; any other drawable throws.
        return ((BitmapDrawable) ((ImageView) parent.findViewById(id)).getDrawable()).getBitmap();
    }

    /** A 640x400 photo with a red, green, blue and yellow quarter, so each flip shows in its top-left pixel. */
    private static File quarters() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/quarters.png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 640; x++) {
                // The index is 0 or 2 for the top or bottom half, plus 0 or 1 for the left or
                // right half. For example, x=500 and y=300 give 2+1=3, which is yellow.
                bitmap.setPixel(x, y, colors[(y < 200 ? 0 : 2) + (x < 320 ? 0 : 1)]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
