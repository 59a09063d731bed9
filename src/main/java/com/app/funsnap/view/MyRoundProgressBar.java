/*
 * Draws a ring whose thickness follows the view's size: a full grey circle first, then a green arc
 * over it. setProgress sets the arc's length and requests a redraw.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress bar: a grey ring with the progress (0 to 100) drawn over it from the top.
 */
public class MyRoundProgressBar extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRectF = new RectF();
    private int mProgress;

    public MyRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, e.g. 20 px for a 200 by 300 view, and the
        // oval is inset by it so the thick line stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mPaint.setStrokeWidth(stroke);
        mRectF.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(Color.GRAY);
        canvas.drawArc(mRectF, 0, 360, false, mPaint);
        mPaint.setColor(Color.GREEN);
        // The sweep starts at -90 degrees, the top, and runs clockwise; progress 25 sweeps 90
        // degrees.
        canvas.drawArc(mRectF, -90, 360 * mProgress / 100f, false, mPaint);
    }
}
