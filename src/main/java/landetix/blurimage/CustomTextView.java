/*
 * Both attribute constructors read the font's asset path from the layout attributes and apply it.
 * The context-only constructor keeps the default font.
 */
package landetix.blurimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView whose font is an asset path read from index 0 of R.styleable.MyComponent in the layout
 * attributes.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        // The string is copied out before recycle, which returns the TypedArray to its pool; it
        // must not be used after that call.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyComponent, 0, 0);
        String customFont = a.getString(0);
        a.recycle();
        setFontFromAttribute(customFont);
    }

    private void setFontFromAttribute(String font) {
        // In the layout editor's preview, assets are not loaded, so the view shows the default
        // font.
        if(!this.isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), font);
            setTypeface(myTypeface);
        }
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyComponent, 0, 0);
        String customFont = a.getString(0);
        a.recycle();
        setFontFromAttribute(customFont);
    }

    /**
     * With no attributes there is no font path, so the default typeface stays.
     */
    public CustomTextView(Context context) {
        super(context);
    }

}
