/*
 * Robolectric tests of SketchPhoto started with an 800 by 1200 photo. Each GPU filter button fails
 * with the error toast, yet stays selected and leaves the image alone. Reset, once confirmed,
 * reloads the photo and clears both selections. Saving then goes through BlenderTest's save check
 * into the Sketch folder, while a photo that cannot be decoded is refused at save with the same
 * toast.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import landetix.blurimage.sketch.SketchPhoto;

/**
 * The sketch screen, started as PhotoAdapter starts it for "menusketch". The sketch and
 * invert filters run on the GPU (GPUImage, OpenGL ES), which Robolectric lacks, so here they end
 * in the screen's own error path.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchTest {

    @Test
    public void filtersFailWithoutGpuResetsAndSaves() throws Exception {
        Host.setUp();
        SketchPhoto sketch = Host.start(BlenderTest.toolIntent(SketchPhoto.class,
                BlenderTest.photo("face.png", 800, 1200, Color.GREEN)));
        ImageView image = sketch.findViewById(R.id.imgsketch);
        Bitmap loaded = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Sampled by 4 to fit the cap of 581 px (the 320 px screen's side / 0.55).
        assertEquals(200, loaded.getWidth());
        assertEquals(300, loaded.getHeight());

        View sketchButton = sketch.findViewById(R.id.sketch);
        View invertButton = sketch.findViewById(R.id.invert);
        for (View button : new View[]{sketchButton, invertButton}) {
            // Resetting toasts for each button means a toast left by the sketch click cannot pass
            // the invert check.
            ShadowToast.reset();
            button.performClick();
            Host.settle();
            assertEquals("Error occured", ShadowToast.getTextOfLatestToast());
            assertTrue(button.isSelected());
            // The failed filter leaves the very same loaded bitmap shown.
            assertEquals(loaded, ((BitmapDrawable) image.getDrawable()).getBitmap());
        }

        // Reset asks first; "Yes" reloads the photo and lets the filters run again.
        sketch.findViewById(R.id.reset).performClick();
        // Reset only shows a dialog; nothing is reloaded until its positive button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(sketchButton.isSelected());
        assertFalse(invertButton.isSelected());
        // A different bitmap object shows the photo was loaded again rather than kept.
        assertNotSame(loaded, ((BitmapDrawable) image.getDrawable()).getBitmap());

        shadowOf(sketch).clickMenuItem(R.id.save);
        // Tool key "sketch", folder "Sketch", image name "drawing".
        BlenderTest.save(sketch, "sketch", "Sketch", "drawing");
    }

    @Test
    public void unreadablePhotoIsNotSaved() throws Exception {
        Host.setUp();
        File broken = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/broken.png");
        broken.getParentFile().mkdirs();
        // Three arbitrary bytes under a .png name, which no image decoder accepts.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        SketchPhoto sketch = Host.start(BlenderTest.toolIntent(SketchPhoto.class, broken));
        shadowOf(sketch).clickMenuItem(R.id.save);
        assertEquals("Error occured", ShadowToast.getTextOfLatestToast());
        // No activity started for a result means no save dialog opened.
        assertNull(shadowOf(sketch).getNextStartedActivityForResult());
    }
}
