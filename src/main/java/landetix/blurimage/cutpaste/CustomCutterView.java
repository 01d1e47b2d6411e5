/*
 * Records a freehand outline over a bitmap from touch events and draws it as a dashed white path
 * over the image. onTouch appends each event position to points while the outline is open. It
 * closes the outline when a touch lands near the first point after enough points. onDraw repaints
 * the image and path on each invalidate. clear starts a fresh list, and closePath lets a caller
 * end the outline explicitly.
 */
package landetix.blurimage.cutpaste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class CustomCutterView extends View implements View.OnTouchListener
{
  /**
   * Set to false once a touch closes the outline; after that onTouch adds nothing until clear
   * runs.
   */
  boolean open = true;
  public ArrayList<Point> points;
  Point firstPoint = null;
  boolean hasFirstPoint = false;
  private Paint paint;
  Bitmap image = null;
  
  public CustomCutterView(Context context)
  {
    super(context);
    setFocusable(true);
    setFocusableInTouchMode(true);
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setPathEffect(new DashPathEffect(new float[] { 16.0F, 6.0F }, 0.0F));
    this.paint.setStrokeWidth(4.0F);
    this.paint.setColor(Color.WHITE);
    setOnTouchListener(this);
    resetState();
  }
  
  /**
   * Near means at most 2 pixels off on each axis, because the bounds are strict at 3, and only
   * once at least 10 points exist. With first point (100,100), a touch at (102,98) closes and
   * (103,100) does not.
   */
  private boolean isNearFirstPoint(Point first, Point current)
  {
      int x = current.x;
      int y = current.y;
      int minY = y - 3;
      int maxY = y + 3;
      int firstX = first.x;
      if ((x - 3 < firstX) && (firstX < x + 3))
      {
          int firstY = first.y;
          if ((minY < firstY) && (firstY < maxY))
              if (points.size() >= 10)
                  return true;
      }

      return false;
  }
  
  private void resetState()
  {
    // A new list is made rather than the old one emptied, so a list returned earlier by
    // getDrawPoints keeps its points.
    this.points = new ArrayList<Point>();
    this.firstPoint = null;
    this.hasFirstPoint = false;
    this.open = true;
  }
  
  public void closePath()
  {
    // Before any touch firstPoint is null, and that null is what gets appended.
    this.points.add(this.firstPoint);
  }
  
  public void clear()
  {
    resetState();
    invalidate();
  }
  
  public ArrayList<Point> getDrawPoints()
  {
    // The live list is returned, so later touches change what the caller holds.
    return this.points;
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
      // Until a bitmap is set, nothing is drawn, not even the outline.
      if (image == null)
          return;
    canvas.drawBitmap(image, 0.0F, 0.0F, null);
    Path path = new Path();
    boolean isFirst = true;
    // Steps by two: with 5 points this gives moveTo p0, quadTo with control p2 ending at p3, then
    // lineTo p4, and p1 is not used.
    for (int i = 0;i < this.points.size(); i += 2)
    {
        Point curPoint = this.points.get(i);
        if (isFirst) {
            path.moveTo(curPoint.x, curPoint.y);
            isFirst = false;
        }
        else if (i < this.points.size() - 1) {
            Point nextPoint = this.points.get(i + 1);
            path.quadTo(curPoint.x, curPoint.y, nextPoint.x, nextPoint.y);
        } else {
            path.lineTo(curPoint.x, curPoint.y);
        }
    }
    canvas.drawPath(path, this.paint);
  }
  
    public boolean onTouch(View view, MotionEvent event) {
        // The event action is not checked, so each down, move and up event adds a point.
        Point touchPoint = new Point();
        touchPoint.x = ((int) event.getX());
        touchPoint.y = ((int) event.getY());
        if (open) {
            if (hasFirstPoint) {
                if (isNearFirstPoint(firstPoint, touchPoint)) {
                    points.add(firstPoint);
                    open = false;
                } else {
                    points.add(touchPoint);
                }
            } else {
                points.add(touchPoint);
            }
            if (!hasFirstPoint) {
                firstPoint = touchPoint;
                hasFirstPoint = true;
            }
        }
        invalidate();
        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }
  
  public void setImageBitmap(Bitmap bitmap)
  {
      if (bitmap == null)
          return;
    this.image = bitmap;
    invalidate();
  }
}
