/*
 * Draws a horizontal bar of four equal segments with gaps between them, and fills the segments
 * from left to right according to a progress value. All geometry uses a 130-unit scale: four
 * 25-unit segments start at 0, 35, 70 and 105, with 10-unit gaps between them. Each unit is
 * multiplied by bili = mwidth/130 to get pixels. initView reads the size, max, starting progress
 * and colors from XML attributes, and setProgress stores a new value and asks for a redraw. onDraw
 * repaints the empty segments, converts progress 0..100 to a position on the 130-unit scale and
 * fills up to that position, sizing everything from mwidth and mhight rather than from the
 * measured view size.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.app.funsnap.R;

public class MultiContinueProgress extends View {

    /**
     * Equals the 130-unit drawing scale, so with the default width one unit is one pixel.
     */
    private final int DEFAULT_WIDTH = 130;
    private final int DEFAULT_HEIGTH = 40;
    private final int DEFAULT_MAX = 100;
    private final int DEFAULT_PROGRESS = 0;
    private final int DEFAULT_PROGRESS_COLOR = Color.parseColor("#76B034");
    private final int DEFAULT_PROGRESS_BACK_COLOR = Color.parseColor("#EFEFEF");
    private float mwidth = DEFAULT_WIDTH;
    private float mhight = DEFAULT_HEIGTH;
    private float progress = DEFAULT_PROGRESS;
    /**
     * Progress converted to the 130-unit scale with the gaps added in; onDraw rewrites it from
     * progress on each pass.
     */
    private float mProgressTemp;
    /**
     * setProgress compares against this value, while onDraw caps progress at 100.
     */
    private int max = DEFAULT_MAX;

    private int proColor = DEFAULT_PROGRESS_COLOR;
    private int proBackColor = DEFAULT_PROGRESS_BACK_COLOR;
    private Paint paint;
    private float startX,startY;
    /**
     * Fills each gap that lies behind the progress position.
     */
    private int progressSegmentColor = DEFAULT_PROGRESS_COLOR;
    private int  progressDoubleSegColor = Color.GRAY;

    private Paint bluePaint;
    private Paint redPaint;

    public MultiContinueProgress(Context context) {
        this(context,null);
    }
    public MultiContinueProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public MultiContinueProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
    private void initView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The defaults are raw pixels, not dp.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultiContinueProgress, defStyleAttr, 0);
        mwidth = typedArray.getDimension(R.styleable.MultiContinueProgress_mcp_width, DEFAULT_WIDTH);
        mhight = typedArray.getDimension(R.styleable.MultiContinueProgress_mcp_height, DEFAULT_HEIGTH);
        max = typedArray.getInteger(R.styleable.MultiContinueProgress_mcp_max, DEFAULT_MAX);
        // The starting value arrives as a whole number; setProgress can later set fractions.
        progress = typedArray.getInteger(R.styleable.MultiContinueProgress_mcp_progressValue, DEFAULT_PROGRESS);
        proColor = typedArray.getColor(R.styleable.MultiContinueProgress_mcp_progressColor, DEFAULT_PROGRESS_COLOR);
        proBackColor = typedArray.getColor(R.styleable.MultiContinueProgress_mcp_progressBackColor, DEFAULT_PROGRESS_BACK_COLOR);

        progressSegmentColor = typedArray.getColor(R.styleable.MultiContinueProgress_mcp_progressSegmentColor, DEFAULT_PROGRESS_COLOR);
        progressDoubleSegColor = typedArray.getColor(R.styleable.MultiContinueProgress_mcp_progressDoubleSegColor, Color.GRAY);
        typedArray.recycle();
        // One Paint is shared by every rectangle; onDraw sets its color before each group, so the
        // color set here is overwritten.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#EFEFEF"));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        startX = 0f;
        startY = 0f;
        // Pixels per unit. Example: mwidth 260 gives bili 2, so the third segment spans 140 to 190
        // px.
        float bili = mwidth/130;
        // The empty track comes first: all four segments in proBackColor, with the gaps left
        // undrawn so the view background shows through.
        paint.setColor(proBackColor);
        paint.setStrokeWidth(10);
        canvas.drawRect(0,0,25*bili,mhight,paint);
        canvas.drawRect(35*bili,0,60*bili,mhight,paint);
        canvas.drawRect(70*bili,0,95*bili,mhight,paint);
        canvas.drawRect(105*bili,0,130*bili,mhight,paint);


        paint.setColor(Color.parseColor("#FF0000"));
        // Caps the field itself at 100, whatever max is, so the value stays clamped after this
        // draw.
        if(progress>100){
            progress = 100;
        }
        // Map progress onto the four segments, skipping the 10-unit gaps between them
        if (progress>=0&&progress<=25){
            mProgressTemp = progress;
        }else if (progress>25&&progress<=50){
            mProgressTemp = progress + 10;
        }else if (progress>50&&progress<=75){
            mProgressTemp = progress + 20;
        }else if (progress>75&&progress<=100){
            mProgressTemp = progress + 30;
        }

        // Each branch paints every completed segment and the gaps behind it, then a partial fill
        // of the current segment. Example: progress 40 becomes 50 and takes the second branch,
        // which draws the full first segment, the gap 25..35 in progressSegmentColor, then a fill
        // from 35 to 50.
        if (mProgressTemp>=0 && mProgressTemp<=25){
            canvas.drawRect(0,0,mProgressTemp*bili,mhight,paint);
        }else if (mProgressTemp>35&&mProgressTemp<=60){
            paint.setColor(Color.parseColor("#ff0000"));
            canvas.drawRect(0,0,25*bili,mhight,paint);
            paint.setColor(progressSegmentColor);
            canvas.drawRect(25*bili,0,35*bili,mhight,paint);
            paint.setColor(Color.parseColor("#ff0000"));
            canvas.drawRect(35*bili,0,mProgressTemp*bili,mhight,paint);
        }else if (mProgressTemp>70&&mProgressTemp<=95){
            paint.setColor(Color.parseColor("#ff0000"));
            canvas.drawRect(0,0,25*bili,mhight,paint);
            paint.setColor(progressSegmentColor);
            canvas.drawRect(25*bili,0,35*bili,mhight,paint);

            paint.setColor(Color.parseColor("#ff0000"));
            canvas.drawRect(35*bili,0,60*bili,mhight,paint);
            paint.setColor(progressSegmentColor);
            canvas.drawRect(60*bili,0,70*bili,mhight,paint);

            paint.setColor(Color.parseColor("#0000ff"));
            canvas.drawRect(70*bili,0,mProgressTemp*bili,mhight,paint);
        }else if (mProgressTemp>105&&mProgressTemp<=130){
            paint.setColor(Color.parseColor("#ff0000"));
            canvas.drawRect(0,0,25*bili,mhight,paint);
            paint.setColor(progressSegmentColor);
            canvas.drawRect(25*bili,0,35*bili,mhight,paint);

            paint.setColor(Color.parseColor("#ff0000"));
            canvas.drawRect(35*bili,0,60*bili,mhight,paint);
            paint.setColor(progressSegmentColor);
            canvas.drawRect(60*bili,0,70*bili,mhight,paint);

            paint.setColor(Color.parseColor("#0000ff"));
            canvas.drawRect(70*bili,0,95*bili,mhight,paint);
            paint.setColor(progressSegmentColor);
            canvas.drawRect(95*bili,0,105*bili,mhight,paint);

            paint.setColor(Color.parseColor("#0000ff"));
            canvas.drawRect(105*bili,0,mProgressTemp*bili,mhight,paint);
        }
    }

    /**
     * Keeps the default measurement, so layout params set the view size, and it may differ from
     * the mwidth and mhight used in drawing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * The value is stored even when it is above max, but a redraw is requested only when it is at
     * most max; a larger stored value shows on the next redraw, capped at 100.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        if (progress<=max){
            invalidate();
        }
    }

}
