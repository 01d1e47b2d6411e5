/*
 * Lets a user move and resize the picture inside the view by rewriting its image matrix. A
 * ScaleGestureDetector handles two-finger pinches, and onTouchEvent handles one-finger drags by
 * translating by the distance since the last recorded point. Both paths copy the current matrix,
 * post their change and set it back, so drags and scales add up. The last touch point (lastX,
 * lastY) is shared state that each down, move and pointer-up event resets.
 */
package landetix.blurimage;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view whose image can be dragged with one finger and pinch-scaled with two, through its
 * image matrix. While disabled it ignores touches.
 */
public class ImageViewZoom extends AppCompatImageView {

    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public ImageViewZoom(Context context) {
        this(context, null);
    }

    public ImageViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with the matrix given to setImageMatrix instead of
        // one computed from a fit mode.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the pinch's focus point keeps the spot between the fingers in
                // place: a factor of 1.2 with focus (150,150) maps that point to itself.
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // While disabled, returning false lets the touch fall through to other views, so the
            // image neither drags nor scales.
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single finger drags; two fingers scale.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    Matrix matrix = new Matrix(getImageMatrix());
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        return true;
    }
}
