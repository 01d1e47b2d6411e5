/*
 * Drives PhotoBlenderActivity on the Robolectric host as a user would. The test starts the blender
 * with a background photo, answers its gallery requests with a foreground and then a new
 * background, moves the opacity bars, drags and pinches the foreground, and saves. The static
 * helpers photo, toolIntent, picked and save build files and intents the way the gallery and the
 * save dialog do. They are package-visible. picked looks a photo up in MediaStore by its path, so
 * the file must be in the media store's index.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The photo blender, started as PhotoAdapter starts it for "menublender". */
@RunWith(RobolectricTestRunner.class)
public class BlenderTest {

    @Test
    public void blendsTwoPhotosAndSaves() throws Exception {
        Host.setUp();
        // 1200x800 is over the decode cap (the 320 px screen's side / 0.55 = 581), so it is sampled by 4.
        File background = photo("back.png", 1200, 800, Color.RED);
        File foreground = photo("front.png", 100, 100, Color.BLUE);
        PhotoBlenderActivity blender = Host.start(toolIntent(PhotoBlenderActivity.class, background));
        ImageView backgroundImage = blender.findViewById(R.id.backgroundimg);
        ImageViewZoom foregroundImage = blender.findViewById(R.id.foregroundimg);
        Bitmap shown = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());

        ShadowActivity screen = shadowOf(blender);
        blender.findViewById(R.id.foreground).performClick();
        // Tapping the foreground button opens the gallery for a result, tagged "photoblenderF" so
        // that the pick is tied to the foreground layer.
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("photoblenderF", picker.intent.getStringExtra("from"));
        // The test answers the foreground pick with result code 2 and the background pick below
        // with code 1.
        screen.receiveResult(picker.intent, 2, picked(picker.intent, foreground));
        Host.settle();
        assertNotNull(foregroundImage.getDrawable());
        assertTrue(foregroundImage.isEnabled());

        // Each bar sets the opacity of its own layer, and only while that layer is selected.
        SeekBar backgroundBar = blender.findViewById(R.id.backgroundseekbar);
        SeekBar foregroundBar = blender.findViewById(R.id.foregroundseekbar);
        assertEquals(View.VISIBLE, foregroundBar.getVisibility());
        foregroundBar.setProgress(30);
        backgroundBar.setProgress(50);
        // Progress 30 gives alpha 0.3 on the foreground. The background bar set to 50 has no
        // effect while the foreground is selected, so the background stays at 1.
        assertEquals(0.3f, foregroundImage.getAlpha(), 0.001f);
        assertEquals(1f, backgroundImage.getAlpha(), 0.001f);

        // The selected foreground drags with one finger and scales with two.
        float[] before = values(foregroundImage.getImageMatrix());
        drag(foregroundImage);
        float[] dragged = values(foregroundImage.getImageMatrix());
        // drag moves one finger from (50,50) to (90,70), so the translation grows by 40 in x and
        // 20 in y. The 0.5 px tolerance covers float rounding.
        assertEquals(before[Matrix.MTRANS_X] + 40, dragged[Matrix.MTRANS_X], 0.5f);
        assertEquals(before[Matrix.MTRANS_Y] + 20, dragged[Matrix.MTRANS_Y], 0.5f);
        pinch(foregroundImage);
        // The fingers spread from 100 to 260 px apart, so the x scale must grow past its value
        // after the drag.
        assertTrue(values(foregroundImage.getImageMatrix())[Matrix.MSCALE_X] > dragged[Matrix.MSCALE_X]);

        // Once the background is selected, the foreground keeps still and the background bar works.
        blender.findViewById(R.id.backgroundimage).performClick();
        assertEquals(View.VISIBLE, backgroundBar.getVisibility());
        backgroundBar.setProgress(40);
        assertEquals(0.4f, backgroundImage.getAlpha(), 0.001f);
        float[] still = values(foregroundImage.getImageMatrix());
        drag(foregroundImage);
        // The same 40 px drag must leave the foreground's x offset unchanged now that the
        // background layer is selected.
        assertEquals(still[Matrix.MTRANS_X], values(foregroundImage.getImageMatrix())[Matrix.MTRANS_X], 0.001f);

        blender.findViewById(R.id.background).performClick();
        picker = screen.getNextStartedActivityForResult();
        assertEquals("photoblenderB", picker.intent.getStringExtra("from"));
        screen.receiveResult(picker.intent, 1, picked(picker.intent, foreground));
        Host.settle();
        // The new background is the 100 px blue file. It is under the decode cap, so it is not
        // sampled and its width reads 100.
        assertEquals(100, ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getWidth());

        blender.findViewById(R.id.save).performClick();
        File saved = save(blender, "blender", "Blender", "mix");
        // The saved PNG must be exactly as wide as the main frame view.
        assertEquals(blender.findViewById(R.id.mainframe).getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void saveWithoutBackgroundAsksForImages() {
        Host.setUp();
        // Started with no extras, so no background is loaded.
        PhotoBlenderActivity blender = Host.start(new Intent(RuntimeEnvironment.getApplication(), PhotoBlenderActivity.class));
        blender.findViewById(R.id.save).performClick();
        assertEquals("Please select images", ShadowToast.getTextOfLatestToast());
        // Saving without a background must stop at the toast and must not open the save dialog.
        assertEquals(null, shadowOf(blender).getNextStartedActivityForResult());
    }

    /** A PNG of one colour under DCIM/Camera. */
    static File photo(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // This absolute path is what picked later matches against MediaStore's DATA column.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The intent PhotoAdapter sends to a tool for a picked photo: "path" and "imageuri". */
    static Intent toolIntent(Class<?> tool, File photo) {
        return picked(new Intent(RuntimeEnvironment.getApplication(), tool), photo);
    }

    /** The gallery's answer to a picker: its own intent with the photo's "path" and "imageuri". */
    static Intent picked(Intent intent, File photo) {
        // Finds the photo's row id by its absolute path. The content URI is then the external
        // images URI followed by "/" and that id.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[]{photo.getAbsolutePath()}, null)) {
            cursor.moveToFirst();
            // Copying the request keeps the picker's own extras, such as "from", in the answer.
            return new Intent(intent).putExtra("path", photo.getAbsolutePath())
                    .putExtra("imageuri", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + cursor.getLong(0));
        }
    }

    /**
     * Answers the save dialog (SaveImage, started for result with "from") as it answers a new name,
     * first while the PNG can't be written, and checks what the tool then does: the PNG at the
     * returned path, its content URI in the default preferences, and the final screen.
     */
    static File save(android.app.Activity tool, String from, String folder, String name) {
        ShadowActivity screen = shadowOf(tool);
        ShadowActivity.IntentForResult dialog = screen.getNextStartedActivityForResult();
        assertEquals(SaveImage.class.getName(), dialog.intent.getComponent().getClassName());
        assertEquals(from, dialog.intent.getStringExtra("from"));
        // The expected file is Pictures/PhotoEditor/<folder>/<name>.png under external storage,
        // for example Pictures/PhotoEditor/Blender/mix.png for the blender.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/PhotoEditor/" + folder + "/" + name + ".png");
        Intent answer = new Intent(dialog.intent).putExtra("imagename", name).putExtra("imagepath", file.getAbsolutePath());
        SaveTest.failsWhenUnwritable(tool, dialog.intent, answer);
        screen.receiveResult(dialog.intent, 1, answer);
        // After a successful save, the tool's next start must be BlurFinalActivity carrying that
        // same path.
        Intent last = Host.nextStarted();
        assertEquals(BlurFinalActivity.class.getName(), last.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), last.getStringExtra("imagepath"));
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        // The key in the default preferences is the saved file's absolute path, and its value must
        // be an image URI on the primary external volume.
        String uri = PreferenceManager.getDefaultSharedPreferences(tool).getString(file.getAbsolutePath(), null);
        assertTrue(uri, uri != null && uri.startsWith(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/"));
        return file;
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    private static void drag(View view) {
        long t = SystemClock.uptimeMillis();
        // A single finger goes down at (50,50), moves to (90,70) and lifts there, which is a 40 by
        // 20 px drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 70, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 70, 0));
    }

    /** Two fingers that spread apart from 100 to 260 px. */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_DOWN, 1, 100));
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the index bits: the second finger
        // lands at the same 100 px span.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        // The span takes the values 140, 180, 220 and 260, so there are four moves, each widening
        // the gap by 40 px around the centre x of 150.
        for (int span = 140; span <= 260; span += 40) {
            view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 2, span));
        }
        // The second finger lifts at the widest span, so the first finger keeps the touch.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 260));
    }

    private static MotionEvent twoFingers(long t, int action, int count, int span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about (150,150): a span of 100 puts them at x 100 and
            // x 200.
            coords[i].x = 150 + (i == 0 ? -span / 2f : span / 2f);
            coords[i].y = 150;
        }
        // x and y precision are 1, and meta state, buttons, device, edge flags, source and flags
        // are all 0.
        return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
