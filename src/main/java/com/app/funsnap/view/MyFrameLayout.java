/*
 * A FrameLayout that paints detection overlays behind its children: keypoint pairs as thick dots
 * and labeled boxes as stroked rectangles. Callers pass PointBean arrays through setPoint_caffe
 * and setColorFrame. Each setter replaces the stored array and calls invalidate, and onDraw reads
 * whichever arrays are set at that moment. The arrays are kept by reference, so changes to their
 * contents after the call show only on a later redraw. A null array skips its overlay.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.app.opencvcompile.PointBean;

public class MyFrameLayout extends FrameLayout {
    private static final String TAG = "MyFrameLayout";
    /**
     * Cached on the first draw where the value is still zero, taken from getWidth and getHeight.
     */
    private int width;
    private int height;

    private OnSlideFinishListener mOnSlideFinishListener;

    public boolean isTouchMode = true;

    private static final int DRAW_ACTION = 1;
    private static final int MOVE_ACTION = 2;
    private static final int TOP_ACTION = 3;
    private static final int BOTTOM_ACTION = 4;
    private int action = -1;

    private float downX;
    private float downY;
    private float moveX;
    private float moveY;

    private RectF cilpRectF;
    private float mRecWidth;
    private float mRecHeight;

    private Paint cutPaint;
    private Paint redPaint;
    private Paint greenPaint;
    private Paint bluePaint;
    PointBean[] pointBeanTemp;
    PointBean[] pointBeanTemp_caffe;
    private PointBean[] pointColorBean;

    public MyFrameLayout(Context context) {
        super(context);
        init();
    }

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public MyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Builds the paints once. redPaint, greenPaint and bluePaint use a 20 px stroke, which sets
     * the box line width and the dot size.
     */
    private void init() {
        Log.e(TAG, "init: " );
        cutPaint =new Paint();
        cutPaint.setColor(Color.parseColor("#FF0000"));
        cutPaint.setStrokeWidth(8f);
        cutPaint.setStyle(Paint.Style.STROKE);

        redPaint =new Paint();
        redPaint.setColor(Color.parseColor("#FF0000"));
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(20);
        greenPaint =new Paint();
        greenPaint.setColor(Color.parseColor("#00FF00"));
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(20);
        bluePaint =new Paint();
        bluePaint.setColor(Color.parseColor("#0000FF"));
        greenPaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(20);
        cilpRectF = new RectF(0,0,0,0);
        // ViewGroups skip onDraw by default; clearing this flag makes onDraw run so the overlays
        // appear.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (width == 0){
            width = getWidth();
        }
        if (height == 0){
            height = getHeight();
        }

        // Each bean gives two dots, (x1,y1) and (x2,y2). Index 0 uses redPaint, index 1 greenPaint
        // and every later index bluePaint. The 20 px stroke width sets the dot size.
        if (pointBeanTemp_caffe!=null){
            // Every element must be non-null, since both of its points are read.
            for (int i = 0; i < pointBeanTemp_caffe.length; i++) {
                canvas.drawPoint(pointBeanTemp_caffe[i].x1,pointBeanTemp_caffe[i].y1,i==0?redPaint:i==1?greenPaint:bluePaint);
                canvas.drawPoint(pointBeanTemp_caffe[i].x2,pointBeanTemp_caffe[i].y2,i==0?redPaint:i==1?greenPaint:bluePaint);
            }
        }

        if (pointColorBean!=null){
            Log.e(TAG, "onDraw: Path" );
            // Each bean is drawn as the rectangle spanned by corners (x1,y1) and (x2,y2). Lable 1
            // uses redPaint, lable 2 greenPaint, and any other label is skipped.
            for (int i = 0; i <pointColorBean.length; i++) {
                // Example: a bean with lable 1 and corners (10,20) and (110,80) strokes a 100 by
                // 60 box in redPaint.
                if (pointColorBean[i].lable==1){
                    Path path = new Path();
                    path.moveTo(pointColorBean[i].x1, pointColorBean[i].y1);
                    path.lineTo(pointColorBean[i].x2, pointColorBean[i].y1);
                    path.lineTo(pointColorBean[i].x2,pointColorBean[i].y2);
                    path.lineTo(pointColorBean[i].x1,pointColorBean[i].y2);
                    path.close();
                    canvas.drawPath(path, redPaint);
                }else if (pointColorBean[i].lable==2){
                    Path path = new Path();
                    path.moveTo(pointColorBean[i].x1, pointColorBean[i].y1);
                    path.lineTo(pointColorBean[i].x2, pointColorBean[i].y1);
                    path.lineTo(pointColorBean[i].x2,pointColorBean[i].y2);
                    path.lineTo(pointColorBean[i].x1,pointColorBean[i].y2);
                    path.close();
                    canvas.drawPath(path, greenPaint);

                }
            }
        }
        // Runs after the overlays are drawn; FrameLayout draws its children later in dispatchDraw,
        // so children cover any overlap.
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
    public void setOnSlideFinishListener(OnSlideFinishListener onSlideFinishListener) {
        this.mOnSlideFinishListener = onSlideFinishListener;
    }

    /**
     * A callback with no arguments. setOnSlideFinishListener holds one listener at a time, and
     * each call replaces the previous one.
     */
    public interface OnSlideFinishListener {
        void onSlideFinish();
    }

    /**
     * Empties the rectangle in place, so a RectF returned earlier by getRec is emptied too.
     */
    public void resetRec(){
        cilpRectF.setEmpty();
        invalidate();
    }
    /**
     * Returns the stored instance, not a copy, so edits by the caller change this view's
     * rectangle.
     */
    public RectF getRec(){
        return cilpRectF;
    }
    /**
     * Keeps the caller's RectF by reference, and resetRec will later empty that same object.
     */
    public void setRec(RectF cilpRectF){
        Log.e("JieLiActivity", "setRec: " );
        this.cilpRectF = cilpRectF;
        invalidate();
    }

    public void setPoint(PointBean[] pointBeanTemp){
        this.pointBeanTemp = pointBeanTemp;
        invalidate();
    }

    public void setPoint_caffe(PointBean[] pointBeanTemp_caffe){
        this.pointBeanTemp_caffe = pointBeanTemp_caffe;
        invalidate();
    }

    /**
     * Both branches store the argument and redraw, so passing null clears the boxes on the next
     * draw.
     */
    public void setColorFrame(PointBean[] pointBean){
        if (pointBean!=null){
            this.pointColorBean = pointBean;
            invalidate();
        }else {
            this.pointColorBean = null;
            invalidate();
        }
    }

}
