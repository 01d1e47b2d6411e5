package landetix.blurimage;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Dividers between list rows, drawn with the theme's list divider.
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
