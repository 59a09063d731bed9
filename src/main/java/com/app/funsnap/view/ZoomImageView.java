/*
 * Keeps its own Matrix and its current scale. Both pinch and double tap go through zoom, which
 * clamps the scale to 1 to 4, switches the view to matrix scaling on first use and scales about
 * the touch point. A drag shifts the matrix only while zoomed, and a confirmed single tap goes to
 * performClick.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms: pinch to scale (1 to 4 times), double tap to switch between 1 and 2
 * times, drag to move a zoomed picture. A single tap is a click.
 */
public class ZoomImageView extends ImageView {
    private Matrix mMatrix = new Matrix();
    /**
     * The zoom applied on top of the picture's fitted matrix; 1 means not zoomed.
     */
    private float mScale = 1;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed, the factor 1/mScale brings the scale back to 1, e.g. 3 * 1/3; at
                // scale 1 the factor 2 doubles it.
                zoom(mScale > 1 ? 1 / mScale : 2, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScale > 1) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(mMatrix);
                }
                return true;
            }
        });
    }

    private void zoom(float factor, float x, float y) {
        // Clamped, e.g. mScale 3 with factor 2 gives 4 rather than 6, and the matrix is then
        // scaled by 4/3, the step from the old scale to the new one.
        float scale = Math.max(1, Math.min(4, mScale * factor));
        if (getScaleType() != ScaleType.MATRIX) {
            // The current fitted matrix is copied before the switch so the picture does not jump.
            mMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        mMatrix.postScale(scale / mScale, scale / mScale, x, y);
        mScale = scale;
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returns true so the view keeps receiving the rest of the gesture.
        return true;
    }
}
