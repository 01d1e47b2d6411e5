/*
 * Walks one photo through the cut-and-paste tools. CutPasteActivity is fed a 400 x 300 red PNG, an
 * outline is drawn on its CustomCutterView with dispatched touches, and the cut starts
 * PasteActivity for a result. That intent is then started, given a blue background through the
 * gallery picker, adjusted with its opacity bar and a drag, and saved through BlenderTest.save.
 * Each refusal is checked by its toast and by no activity being started.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import landetix.blurimage.cutpaste.CustomCutterView;
import landetix.blurimage.cutpaste.CutPasteActivity;
import landetix.blurimage.cutpaste.PasteActivity;

/** Cut a shape out of a photo (CutPasteActivity) and paste it on a background (PasteActivity). */
@RunWith(RobolectricTestRunner.class)
public class CutPasteTest {

    @Test
    public void cutsOutlineAndPastesItOnBackground() throws Exception {
        Host.setUp();
        // Wider than the screen's 320 px, so the photo is fitted to the space over the buttons.
        CutPasteActivity cut = Host.start(BlenderTest.toolIntent(CutPasteActivity.class,
                BlenderTest.photo("shape.png", 400, 300, Color.RED)));
        ViewGroup mainView = cut.findViewById(R.id.mainview);
        assertTrue(Host.waitFor(() -> mainView.getChildCount() > 0));
        // The cutter view is the first child that loading adds to mainview.
        CustomCutterView cutter = (CustomCutterView) mainView.getChildAt(0);
        ShadowActivity cutScreen = shadowOf(cut);

        ShadowToast.reset();
        cut.findViewById(R.id.cut).performClick();
        assertEquals("Please select a crop region", ShadowToast.getTextOfLatestToast());
        assertNull(cutScreen.getNextStartedActivityForResult());

        // A touch beside the first point closes the outline only once it has ten points.
        touch(cutter, MotionEvent.ACTION_DOWN, 20, 20);
        // This move is also beside the first point, but it comes when the outline holds only one
        // point, so it is simply recorded. With the down touch and the eleven corners below, the
        // count reaches 13.
        touch(cutter, MotionEvent.ACTION_MOVE, 22, 21);
        int[][] rectangle = {{60, 20}, {100, 20}, {120, 20}, {120, 40}, {120, 60}, {120, 80}, {120, 100},
                {80, 100}, {40, 100}, {20, 100}, {20, 60}};
        for (int[] p : rectangle) {
            touch(cutter, MotionEvent.ACTION_MOVE, p[0], p[1]);
        }
        assertEquals(13, cutter.getDrawPoints().size());
        // With 13 points, this touch beside (20, 20) closes the outline. A copy of the first point
        // is appended instead of (21, 19), and the ACTION_UP after it adds nothing, which leaves
        // 14 points.
        touch(cutter, MotionEvent.ACTION_MOVE, 21, 19);
        touch(cutter, MotionEvent.ACTION_UP, 180, 140);
        ArrayList<Point> outline = cutter.getDrawPoints();
        assertEquals(14, outline.size());
        assertEquals(new Point(20, 20), outline.get(13));

        cut.findViewById(R.id.cut).performClick();
        Host.settle();
        ShadowActivity.IntentForResult paste = cutScreen.getNextStartedActivityForResult();
        assertEquals(PasteActivity.class.getName(), paste.intent.getComponent().getClassName());

        PasteActivity paster = Host.start(paste.intent);
        ImageViewZoom foreground = paster.findViewById(R.id.foregroundimg);
        assertTrue(Host.waitFor(() -> foreground.getDrawable() != null));
        // The cut-out keeps the photo inside the outline and is clear outside it.
        Bitmap cutOut = ((BitmapDrawable) foreground.getDrawable()).getBitmap();
        // The cut-out takes the width of the fitted photo view and keeps the 400 x 300 photo's 4 :
        // 3 shape.
        assertEquals(cut.findViewById(R.id.mainviewp).getWidth(), cutOut.getWidth());
        assertEquals(cutOut.getWidth() * 3 / 4, cutOut.getHeight());
        // (70, 60) lies inside the rectangle drawn from (20, 20) to (120, 100), and (180, 130)
        // lies outside it, both read in the cut-out's own pixels.
        assertEquals(Color.RED, cutOut.getPixel(70, 60));
        assertEquals(Color.TRANSPARENT, cutOut.getPixel(180, 130));

        ShadowToast.reset();
        paster.findViewById(R.id.save).performClick();
        assertEquals("Please add background image", ShadowToast.getTextOfLatestToast());
        ShadowActivity pasteScreen = shadowOf(paster);
        assertNull(pasteScreen.getNextStartedActivityForResult());

        // The background comes from the gallery under the cutpasteB value, with result code 1, the
        // code GalleryTest expects the gallery to return for it.
        paster.findViewById(R.id.background).performClick();
        ShadowActivity.IntentForResult picker = pasteScreen.getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("cutpasteB", picker.intent.getStringExtra("from"));
        pasteScreen.receiveResult(picker.intent, 1, BlenderTest.picked(picker.intent,
                BlenderTest.photo("wall.png", 1200, 800, Color.BLUE)));
        Host.settle();
        // Halving 1200 once leaves 600, which is still over the 581 px cap, so 1200 / 4 gives the
        // expected width of 300.
        ImageView background = paster.findViewById(R.id.backgroundimg);
        // Sampled by 4 to fit the cap of 581 px (the 320 px screen's side / 0.55).
        assertEquals(300, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());

        // Back on the cut-out: its bar sets its opacity, and it moves with a finger.
        paster.findViewById(R.id.foregroundimage).performClick();
        SeekBar foregroundBar = paster.findViewById(R.id.foregroundseekbar);
        assertEquals(View.VISIBLE, foregroundBar.getVisibility());
        // Progress 50 must become an alpha of 0.5 on the foreground view itself.
        foregroundBar.setProgress(50);
        assertEquals(0.5f, foreground.getAlpha(), 0.001f);
        float before = translateX(foreground);
        long t = SystemClock.uptimeMillis();
        foreground.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        foreground.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 50, 0));
        // A 30 px drag to the right must move the image matrix's horizontal translation by more
        // than half a pixel.
        assertNotEquals(before, translateX(foreground), 0.5f);

        paster.findViewById(R.id.save).performClick();
        BlenderTest.save(paster, "cutpaste", "CutPaste", "pasted");

        // Coming back from the paste screen clears the outline for a new cut.
        cutScreen.receiveResult(paste.intent, 0, null);
        // A result of code 0 with no data is enough to empty the draw points.
        assertEquals(0, cutter.getDrawPoints().size());
    }

    private static void touch(View view, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Each call builds a new single-pointer event at view coordinates, with equal down and
        // event times and a meta state of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static float translateX(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Reads the horizontal translation out of the 3 x 3 matrix values.
        return values[Matrix.MTRANS_X];
    }
}
