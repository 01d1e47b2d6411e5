/*
 * Zooms and pans all of its children together by setting each child's scale and translation
 * properties, while leaving its own untouched. setEnable switches the mode. When it is on,
 * onInterceptTouchEvent takes every gesture before any child sees it, a ScaleGestureDetector
 * multiplies the shared scale within 1 to 5, and one-finger moves add the finger's travel to every
 * child's translation. reset() clears the scale field and the children's properties together, so
 * the next pinch starts again from 1.
 */
package landetix.blurimage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Zoom frame of the Blur editor. While enabled it takes every touch away from its children and
 * pinch-zooms (1x to 5x) and pans them; reset() puts them back at scale 1 with no offset.
 */
public class ZoomRelativeLayout extends RelativeLayout {

    private boolean zoomEnabled;
    private float scale = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public ZoomRelativeLayout(Context context) {
        this(context, null);
    }

    public ZoomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor compounds on the stored scale and is clamped: at 4.5, a 1.2 pinch
                // gives 5.4, which is kept at 5, and shrinking stops at 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }
                return true;
            }
        });
    }

    public void setEnable(boolean enable) {
        this.zoomEnabled = enable;
    }

    public void reset() {
        // The field must be reset as well, or the next pinch would multiply from the old scale
        // while the children show scale 1.
        scale = 1f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(1f);
            child.setScaleY(1f);
            child.setTranslationX(0f);
            child.setTranslationY(0f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting while enabled means no child, such as a drawing view, gets touches in zoom
        // mode. While disabled, every touch goes through to the children.
        return zoomEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single finger pans; two fingers zoom.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        // The offset is in this layout's pixels and is not divided by the scale,
                        // so a 40 px finger move shifts each child by 40 px at any zoom.
                        child.setTranslationX(child.getTranslationX() + event.getX() - lastX);
                        child.setTranslationY(child.getTranslationY() + event.getY() - lastY);
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pan goes on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        return true;
    }
}
