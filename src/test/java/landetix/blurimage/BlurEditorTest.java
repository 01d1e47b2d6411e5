/*
 * Checks BlurImageActivity end to end on the Robolectric host. The editor is opened with the
 * extras the gallery sends, for a 400x200 photo that is half black and half white. After the first
 * blur, the tests paint, zoom, reset, undo and save through the real SaveImage dialog. The
 * assertions read the editor's scaledBitmap, blurredBitmap, outputBitmap and paint fields
 * directly. Drags are dispatched from the window's root view, so they take the same routing
 * through parent views as a finger would.
 */
package landetix.blurimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The blur editor, opened as the gallery opens it. */
@RunWith(RobolectricTestRunner.class)
public class BlurEditorTest {

    @Test
    public void blursPaintsAndSavesThroughTheSaveDialog() throws Exception {
        Host.setUp();
        BlurImageActivity editor = openEditor("blur");
        View mainView = editor.findViewById(R.id.mainviewp);
        // The 2:1 photo is scaled to the view's width, so its height is half that width.
        assertEquals(mainView.getWidth(), editor.scaledBitmap.getWidth());
        assertEquals(mainView.getWidth() / 2, editor.scaledBitmap.getHeight());
        int middle = editor.scaledBitmap.getWidth() / 2;
        // These are the pixels just left and right of the black/white border at the middle column.
        // Blurring mixes the two halves, so the black side gains red and the white side loses
        // some.
        assertTrue(Color.red(editor.blurredBitmap.getPixel(middle - 1, 20)) > 30);
        assertTrue(Color.red(editor.blurredBitmap.getPixel(middle, 20)) < 225);

        drag(drawView(editor), 20, 30, 100, 30);
        // Painting along y 30 from x 20 to 100 leaves the output partly transparent there (alpha
        // under 200), while the untouched row at y 120 stays fully opaque.
        assertTrue(Color.alpha(editor.outputBitmap.getPixel(60, 30)) < 200);
        assertEquals(255, Color.alpha(editor.outputBitmap.getPixel(60, 120)));

        editor.findViewById(R.id.save).performClick();
        Intent asked = Host.nextStarted();
        assertEquals(SaveImage.class.getName(), asked.getComponent().getClassName());
        assertEquals("blur", asked.getStringExtra("from"));
        // The dialog is started as its own activity, and its result is handed back to the editor
        // by hand after its save button is pressed.
        Activity dialog = Host.start(asked);
        ((EditText) dialog.findViewById(R.id.savefile)).setText("mine");
        dialog.findViewById(R.id.save).performClick();
        // The main looper's clock is moved on by 100 ms before the dialog's result code and intent
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(editor).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Host.settle();

        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/PhotoEditor/Blur/mine.png");
        Bitmap written = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // The written PNG has the same size as the scaled photo.
        assertEquals(editor.scaledBitmap.getWidth(), written.getWidth());
        assertEquals(editor.scaledBitmap.getHeight(), written.getHeight());
        assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast());
        Intent last = Host.nextStarted();
        assertEquals(BlurFinalActivity.class.getName(), last.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), last.getStringExtra("imagepath"));
    }

    @Test
    public void brushWidthZoomAndResetBehindItsDialog() throws Exception {
        Host.setUp();
        BlurImageActivity editor = openEditor("blur");
        View imageLayout = editor.findViewById(R.id.imagelayout);
        drag(drawView(editor), 20, 30, 100, 30);
        assertTrue(Color.alpha(editor.outputBitmap.getPixel(60, 30)) < 200);

        editor.findViewById(R.id.brush).performClick();
        SeekBar brushBar = editor.findViewById(R.id.brushseekbar);
        assertEquals(View.VISIBLE, brushBar.getVisibility());
        brushBar.setProgress(10);
        // Brush bar progress maps straight to stroke width, so 10 gives a 10 px stroke.
        assertEquals(10f, editor.paint.getStrokeWidth(), 0f);

        editor.findViewById(R.id.zoom).performClick();
        drag(drawView(editor), 20, 120, 100, 120);
        // With zoom on, the same 80 px drag at y 120 pans the image layout by 80 and paints
        // nothing, so that row stays opaque.
        assertEquals(80f, imageLayout.getTranslationX(), 1f);
        assertEquals(255, Color.alpha(editor.outputBitmap.getPixel(60, 120)));

        editor.findViewById(R.id.reset).performClick();
        // Declining the reset dialog keeps the earlier painting.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Color.alpha(editor.outputBitmap.getPixel(60, 30)) < 200);
        editor.findViewById(R.id.reset).performClick();
        // Accepting clears the painting, restores stroke width 40, removes the pan and turns the
        // zoom button off.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(255, Color.alpha(editor.outputBitmap.getPixel(60, 30)));
        assertEquals(40f, editor.paint.getStrokeWidth(), 0f);
        assertEquals(0f, imageLayout.getTranslationX(), 0f);
        assertFalse(editor.findViewById(R.id.zoom).isSelected());
    }

    @Test
    public void withoutAPhotoZoomAndResetKeepTheEditorOpen() {
        Host.setUp();
        // There is no path extra, so no photo is loaded. Zoom and reset must still work, and the
        // editor must stay open.
        BlurImageActivity editor = Host.start(new Intent(RuntimeEnvironment.getApplication(), BlurImageActivity.class)
                .putExtra("bluroption", "blur"));
        editor.findViewById(R.id.zoom).performClick();
        assertTrue(editor.findViewById(R.id.zoom).isSelected());
        editor.findViewById(R.id.reset).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(editor.findViewById(R.id.zoom).isSelected());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void undoSwapsInTheSharpImageAndBlurBringsTheBlurBack() throws Exception {
        Host.setUp();
        BlurImageActivity editor = openEditor("blur");
        editor.findViewById(R.id.undo).performClick();
        Host.settle();
        // Undo makes the blurred bitmap match the sharp one, and the blur button makes them differ
        // again.
        assertTrue(editor.blurredBitmap.sameAs(editor.scaledBitmap));
        editor.findViewById(R.id.blur).performClick();
        Host.settle();
        assertFalse(editor.blurredBitmap.sameAs(editor.scaledBitmap));
    }

    /** GPUImage needs OpenGL ES, which the host lacks: the filter's failure leaves the photo sharp. */
    @Test
    public void gpuBlursEndInTheirErrorPathAndLeaveThePhotoSharp() throws Exception {
        Host.setUp();
        for (String option : new String[]{"gaussianblur", "boxblur"}) {
            BlurImageActivity editor = openEditor(option);
            // On failure, the editor keeps the very same bitmap object as both scaled and blurred,
            // and the image layout holds one child.
            assertSame(option, editor.scaledBitmap, editor.blurredBitmap);
            assertEquals(option, 1, ((ViewGroup) editor.findViewById(R.id.imagelayout)).getChildCount());
        }
    }

    @Test
    public void fitSizeKeepsTheRatioWithinTheView() throws Exception {
        Host.setUp();
        BlurImageActivity editor = Robolectric.buildActivity(BlurImageActivity.class).get();
        // For 4000x3000 in 1080x1920 the width limits: 3000 * 1080 / 4000 = 810.
        assertArrayEquals(new int[]{1080, 810}, editor.getScaledSize(4000, 3000, 1080, 1920));
        // For 1000x3000 the height limits: 1000 * 1920 / 3000 = 640.
        assertArrayEquals(new int[]{640, 1920}, editor.getScaledSize(1000, 3000, 1080, 1920));
        // For 3000x4000 in 1080x1000 the height limits: 3000 * 1000 / 4000 = 750.
        assertArrayEquals(new int[]{750, 1000}, editor.getScaledSize(3000, 4000, 1080, 1000));
        // A 100x50 image already fits, so it is kept unscaled rather than enlarged.
        assertArrayEquals(new int[]{100, 50}, editor.getScaledSize(100, 50, 1080, 1920));
        // Read from the file, the 400x200 photo fitted into 100x100 gives 100x50.
        assertArrayEquals(new int[]{100, 50}, editor.getScaledSizeFromFile(photo().getAbsolutePath(), 100, 100));
    }

    /** Opens the editor with the extras that the gallery sends and waits for the photo and first blur. */
    private static BlurImageActivity openEditor(String option) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlurImageActivity.class)
                .putExtra("path", photo().getAbsolutePath())
                .putExtra("imageuri", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1")
                .putExtra("bluroption", option);
        BlurImageActivity editor = Host.start(intent);
        // Waiting for the blur button to be selected marks the photo as loaded and the first blur
        // as finished.
        assertTrue(Host.waitFor(() -> editor.findViewById(R.id.blur).isSelected()));
        Host.settle();
        return editor;
    }

    /** A 400 x 200 PNG, black on the left half and white on the right. */
    private static File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Columns 0 to 199 are black and columns 200 to 399 stay white.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static View drawView(BlurImageActivity editor) {
        return ((ViewGroup) editor.findViewById(R.id.imagelayout)).getChildAt(0);
    }

    /** A one-finger drag across the view, delivered through the window as a touch would be. */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        // The finger goes down at the start, moves to the midpoint and then to the end, and lifts
        // at the end. The repeated end point means the lift adds no travel.
        float[][] points = {{x1, y1}, {(x1 + x2) / 2, (y1 + y2) / 2}, {x2, y2}, {x2, y2}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < points.length; i++) {
            // The points are relative to the view, so the view's window position is added because
            // the root view takes window coordinates.
            MotionEvent event = MotionEvent.obtain(time, time, actions[i], at[0] + points[i][0], at[1] + points[i][1], 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        Host.settle();
    }

    /**
     * Clicks the given button of the latest alert dialog, then lets the host settle so the choice
     * takes effect before the next check.
     */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Host.settle();
    }
}
