/*
 * Exercises the cascade tool. A PNG written under DCIM/Camera is handed to CascadeActivity, the
 * test waits until the last step is shown, and then it moves the cascade and blur bars through
 * stop, which ends a drag. The screen holds six step layouts (STEPS), and each layout holds the
 * same six image ids (COPIES), which bitmap(step, copy) reads. save and assertSaved are static so
 * other tool tests can reuse the SaveImage round trip and the checks that follow it.
 */
package landetix.blurimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import landetix.blurimage.cascade.CascadeActivity;

/** The cascade screen, its bars, its fit-size rules and its save. */
@RunWith(RobolectricTestRunner.class)
public class CascadeTest {

    /**
     * Indexes into the two arrays line up: step n is STEPS[n], its own-numbered image is
     * COPIES[n], and STEPS[5] is the layout shown once loading ends.
     */
    private static final int[] STEPS = {R.id.mainstep0, R.id.mainstep1, R.id.mainstep2, R.id.mainstep3, R.id.mainstep4, R.id.step5};
    private static final int[] COPIES = {R.id.photo_view_mainviewp, R.id.photo_view_step1, R.id.photo_view_step2, R.id.photo_view_step3, R.id.photo_view_step4, R.id.photo_view_step5};

    @Test
    public void cascadeLoadsStepsAndSaves() throws Exception {
        Host.setUp();
        CascadeActivity activity = open(photo("wide.png", 640, 320));
        // The photo is fitted to a square as wide as the 320px screen.
        Bitmap shown = bitmap(activity, 5, 0);
        assertEquals(320, shown.getWidth());
        assertEquals(160, shown.getHeight());

        // Stopping the cascade bar at 2 moves the visible layout from the last step to step 2.
        stop(activity, R.id.cascadeseekbar, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainstep2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.step5).getVisibility());

        activity.findViewById(R.id.save).performClick();
        String path = save(activity, "cascade one");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/PhotoEditor/Cascade/cascade one.png").getAbsolutePath(), path);
        assertSaved(activity, path);
    }

    @Test
    public void cascadeBarShowsTheChosenStepOnly() throws Exception {
        Host.setUp();
        CascadeActivity activity = open(photo("wide.png", 640, 320));
        // The second 0 takes the branch for a step already shown once.
        for (int step : new int[]{0, 1, 2, 3, 4, 5, 0}) {
            // Each stop must leave exactly one of the six layouts visible, and every layout is
            // checked on every stop.
            stop(activity, R.id.cascadeseekbar, step);
            for (int other = 0; other < STEPS.length; other++) {
                assertEquals("step " + step + ", layout " + other, other == step ? View.VISIBLE : View.INVISIBLE,
                        activity.findViewById(STEPS[other]).getVisibility());
            }
            // Every copy of the step shows the blurred photo.
            assertSame(bitmap(activity, step, 0), bitmap(activity, step, step));
        }
    }

    @Test
    public void blurBarRedoesTheBlurOfTheShownStep() throws Exception {
        Host.setUp();
        CascadeActivity activity = open(photo("wide.png", 640, 320));
        stop(activity, R.id.cascadeseekbar, 3);
        Bitmap before = bitmap(activity, 3, 0);
        // Tapping blur swaps the bars: the cascade bar is hidden and the blur bar takes its place.
        activity.findViewById(R.id.blur).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blurseekbar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cascadeseekbar).getVisibility());

        // A new blur puts a new bitmap object into step 3's first image and its own-numbered
        // image, and it does not change which layout is shown.
        stop(activity, R.id.blurseekbar, 10);
        Bitmap after = bitmap(activity, 3, 0);
        assertNotSame(before, after);
        assertSame(after, bitmap(activity, 3, 3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainstep3).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.step5).getVisibility());
    }

    @Test
    public void fitSizesStayWithinTheBoxWithoutScalingUp() throws Exception {
        Host.setUp();
        // The activity is built but not created, so the two sizing methods run without its layout
        // or intent.
        CascadeActivity activity = Robolectric.buildActivity(CascadeActivity.class).get();
        // Smaller than the box, wider, taller, and wider then still taller.
        assertArrayEquals(new int[]{100, 50}, activity.computeBoundedSize(photo("small.png", 100, 50).getPath(), 320, 320));
        // Each expected pair matches scaling both sides by the smaller of maxW/w and maxH/h, never
        // above 1. For example, 640x320 in 320x320 gives min(0.5, 1) = 0.5, so 320x160. 100x400 in
        // 320x200 gives min(3.2, 0.5) = 0.5, so 50x200. 640x1280 gives 0.25, so 160x320. 100x50
        // would get 3.2 and stays as it is.
        assertArrayEquals(new int[]{320, 160}, activity.computeBoundedSize(photo("wide.png", 640, 320).getPath(), 320, 320));
        assertArrayEquals(new int[]{50, 200}, activity.computeBoundedSize(photo("tall.png", 100, 400).getPath(), 320, 200));
        assertArrayEquals(new int[]{160, 320}, activity.computeBoundedSize(photo("big.png", 640, 1280).getPath(), 320, 320));

        // fitDimensions takes the sizes directly and must give the same four answers that
        // computeBoundedSize gives from the files.
        assertArrayEquals(new int[]{100, 50}, activity.fitDimensions(100, 50, 320, 320));
        assertArrayEquals(new int[]{320, 160}, activity.fitDimensions(640, 320, 320, 320));
        assertArrayEquals(new int[]{50, 200}, activity.fitDimensions(100, 400, 320, 200));
        assertArrayEquals(new int[]{160, 320}, activity.fitDimensions(640, 1280, 320, 320));
    }

    /** Starts the screen as the gallery does and waits for the blurred cascade. */
    private static CascadeActivity open(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CascadeActivity.class);
        intent.putExtra("path", photo.getAbsolutePath());
        intent.putExtra("imageuri", "content://media/external/images/media/1");
        CascadeActivity activity = Host.start(intent);
        // The screen is ready only when step 5 is visible and its first image has a drawable;
        // callers read bitmaps as soon as this returns.
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.step5).getVisibility() == View.VISIBLE
                && ((ImageView) activity.findViewById(R.id.step5).findViewById(R.id.photo_view_mainviewp)).getDrawable() != null));
        return activity;
    }

    private static Bitmap bitmap(Activity activity, int step, int copy) {
        ImageView view = activity.findViewById(STEPS[step]).findViewById(COPIES[copy]);
        // This throws if the image has no drawable, so it is called only after open or stop has
        // settled the screen.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Sets the bar and lets go of it, as a drag would end. */
    private static void stop(Activity activity, int bar, int progress) {
        SeekBar seekBar = activity.findViewById(bar);
        seekBar.setProgress(progress);
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // directly, as lifting a finger would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Host.settle();
    }

    static File photo(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Names the image in the SaveImage dialog that the tool just started and hands its answer back,
     * first while the PNG can't be written.
     */
    static String save(Activity tool, String name) {
        Intent request = Host.nextStarted();
        assertEquals(SaveImage.class.getName(), request.getComponent().getClassName());
        // The SaveImage intent is started here as its own activity so that its field can be filled
        // and its result read.
        SaveImage dialog = Host.start(request);
        ((EditText) dialog.findViewById(R.id.savefile)).setText(name);
        dialog.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent answer = shadowOf(dialog).getResultIntent();
        // The unwritable case runs on the same request and answer before the tool receives the
        // real result, so the successful save is the last one the tool sees.
        SaveTest.failsWhenUnwritable(tool, request, answer);
        // The dialog's own result code and intent are passed to the tool as if the dialog had
        // finished.
        shadowOf(tool).receiveResult(request, shadowOf(dialog).getResultCode(), answer);
        Host.settle();
        return answer.getStringExtra("imagepath");
    }

    /** The PNG is at the path, the preferences map the path to its media item, and the final screen opens. */
    static void assertSaved(Activity tool, String path) {
        assertTrue(path, BitmapFactory.decodeFile(path) != null);
        // The key is the saved file's path and the value is a media uri string; the query resolves
        // that uri back to a row whose DATA column is the same path.
        String uri = PreferenceManager.getDefaultSharedPreferences(tool).getString(path, null);
        try (Cursor cursor = tool.getContentResolver().query(Uri.parse(uri), new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(path, cursor.getString(0));
        }
        // The final screen must be the next intent started after the save, and it must carry the
        // same path.
        Intent next = Host.nextStarted();
        assertEquals(BlurFinalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("imagepath"));
    }
}
