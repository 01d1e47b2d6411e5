/*
 * A text span that draws with a given Typeface object rather than a family name, used here for the
 * styled action bar titles. When the new typeface lacks bold or italic that the paint already had,
 * it fakes those styles.
 */
package landetix.blurimage;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontType extends TypefaceSpan {

    private final Typeface typeface;

    /**
     * The family string only satisfies the parent constructor; drawing uses the stored typeface.
     * Callers here pass "".
     */
    public FontType(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }
        // Keeps the style bits the old typeface had but the new one lacks. Example: old
        // BOLD_ITALIC (3) and new BOLD (1) give 3 & ~1 = 2, so only italic is faked.
        int fakeStyle = oldStyle & (~tf.getStyle());
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            // A negative skew of 0.25 slants the glyphs to the right, standing in for italic.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

}
