/*
 * Checks FastBlur.blur on a small bitmap with a hard black-to-white edge at x = 10: the radius
 * bounds, the blurring itself, and the flag that chooses between a new bitmap and the source.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stack blur behind the blur editor's "blur" option. */
@RunWith(RobolectricTestRunner.class)
public class FastBlurTest {

    @Test
    public void radiusBelowOneGivesNothingAndOneGivesAnUnchangedCopy() {
        Bitmap source = edge();
        assertNull(FastBlur.blur(source, 0, false));
        Bitmap copy = FastBlur.blur(source, 1, false);
        assertNotSame(source, copy);
        assertTrue(copy.sameAs(source));
    }

    @Test
    public void softensAnEdgeAndKeepsAlpha() {
        Bitmap source = edge();
        Bitmap blurred = FastBlur.blur(source, 3, false);
        assertEquals(Color.BLACK, source.getPixel(9, 5));
        // Pixels 9 and 10 sit on either side of the edge and must mix. Pixels 2 and 19 lie farther
        // than the radius of 3 from the edge and must keep their colour.
        assertTrue(Color.red(blurred.getPixel(9, 5)) > 0);
        assertTrue(Color.red(blurred.getPixel(10, 5)) < 255);
        assertEquals(Color.BLACK, blurred.getPixel(2, 5));
        assertEquals(Color.WHITE, blurred.getPixel(19, 5));
        // The half-transparent corner keeps its alpha of 0x80 through the blur.
        assertEquals(0x80, Color.alpha(blurred.getPixel(0, 0)));
        // When the last argument is true, the source itself comes back blurred in place, so it now
        // matches the earlier result.
        assertSame(source, FastBlur.blur(source, 3, true));
        assertTrue(source.sameAs(blurred));
    }

    /** 20 x 10: black on the left half, white on the right, the top left pixel half transparent. */
    private static Bitmap edge() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        bitmap.setPixel(0, 0, 0x80000000);
        return bitmap;
    }
}
