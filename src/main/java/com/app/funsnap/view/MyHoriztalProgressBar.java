/*
 * A ProgressBar that draws its own horizontal line, with the progress number and a percent sign
 * riding at the end of the reached part. Colors, line heights, text size and text offset come from
 * XML attributes, and each falls back to a default converted from dp or sp. onMeasure takes the
 * width from the spec, picks a height that fits the taller of the lines and the text, and records
 * the width inside the padding. onDraw splits that width into the reached line, the label and the
 * unreached line.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.app.funsnap.R;

public class MyHoriztalProgressBar extends ProgressBar {


    private static final int DEFAULT_REACH_COLOR = 0xFF24F569;
    private static final int DEFAULT_TEXT_COLOR = 0xFF24F569;
    private static final int DEFAULT_UNREACH_COLOR = 0xFFC0C0C0;

    private static final int DEFAULT_REACH_HEIGHT = 2;

    private static final int DEFAULT_UNREACH_HEIGHT = 2;

    private static final int DEFAULT_TEXT_SIZE = 12;
    private static final int DEFAULT_TEXT_OFFSET = 5;

    protected int mReachColor = DEFAULT_REACH_COLOR;
    protected int mUnReachColor = DEFAULT_UNREACH_COLOR;

    /**
     * Field initializers run after the ProgressBar constructor has finished, so getResources
     * inside dp2px already works here.
     */
    protected int mReachHeight = dp2px(DEFAULT_REACH_HEIGHT);
    protected int mUnReachHeight = dp2px(DEFAULT_UNREACH_HEIGHT);

    protected int mTextColor = DEFAULT_TEXT_COLOR;
    protected int mTextSize = sp2px(DEFAULT_TEXT_SIZE);
    protected int mTextOffset = dp2px(DEFAULT_TEXT_OFFSET);

    protected Paint mPaint = new Paint();

    /**
     * The width inside the left and right padding; onMeasure sets it, and onDraw uses it as the
     * full track length.
     */
    private int mRealWidth;


    public MyHoriztalProgressBar(Context context) {
        this(context, null);
    }

    public MyHoriztalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyHoriztalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read without defStyleAttr, so only attrs and the theme supply values, and each fallback
        // is the converted default above.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MyHoriztalProgressBar);
        mReachColor = ta.getColor(R.styleable.MyHoriztalProgressBar_progress_reach_color, mReachColor);
        mUnReachColor = ta.getColor(R.styleable.MyHoriztalProgressBar_progress_unreach_color, mUnReachColor);
        mReachHeight = (int) ta.getDimension(R.styleable.MyHoriztalProgressBar_progress_reach_height, mReachHeight);
        mUnReachHeight = (int) ta.getDimension(R.styleable.MyHoriztalProgressBar_progress_unreach_height, mUnReachHeight);
        mTextColor = ta.getColor(R.styleable.MyHoriztalProgressBar_progress_text_color, mTextColor);
        mTextSize = (int) ta.getDimension(R.styleable.MyHoriztalProgressBar_progress_text_size, mTextSize);
        mTextOffset = (int) ta.getDimension(R.styleable.MyHoriztalProgressBar_progress_text_offset, mTextOffset);

        ta.recycle();

        // Must happen before measuring, because measureHeight and onDraw both take text metrics
        // from this paint.
        mPaint.setTextSize(mTextSize);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        // The width comes straight from the spec size, whatever the mode.
        setMeasuredDimension(width, height);

        mRealWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The raw getProgress value plus a percent sign; it reads as a percentage when max is 100.
        String text = getProgress() + "%";
        int textWidth = (int) mPaint.measureText(text);

        boolean noNeedBg = false;

        canvas.save();
        // Moves the origin to the left padding edge at the vertical middle, so lines drawn at y =
        // 0 sit centered.
        canvas.translate(getPaddingLeft(), getMeasuredHeight() / 2);

        float radio = getProgress() * 1.0f / getMax();
        float progressX = mRealWidth * radio;

        // Keeps the label inside the track. Example: with mRealWidth 500, progress 100 of 100 and
        // a 30 px label, progressX is 500, it is pulled back to 470, and no unreached line is
        // drawn.
        if (progressX + textWidth > mRealWidth) {
            progressX = mRealWidth - textWidth;
            noNeedBg = true;
        }


        mPaint.setColor(mReachColor);
        mPaint.setStrokeWidth(mReachHeight);
        // Ends half the text offset before the label; integer division turns an offset of 5 px
        // into 2 px.
        canvas.drawLine(0, 0, progressX - mTextOffset / 2, 0, mPaint);


        mPaint.setColor(mTextColor);
        // Ascent is negative, so this centers the text on y = 0. Example: ascent -28 and descent 7
        // give a baseline at 10.5.
        float y = -(mPaint.descent() + mPaint.ascent()) / 2.0f;
        canvas.drawText(text, progressX, y, mPaint);


        if (!noNeedBg) {
            mPaint.setColor(mUnReachColor);
            mPaint.setStrokeWidth(mUnReachHeight);
            // Starts half the offset after the label and runs to the end of the track. Example:
            // progressX 250 with a 30 px label and a 10 px offset starts at 285.
            canvas.drawLine(progressX + textWidth + mTextOffset / 2, 0, mRealWidth, 0, mPaint);
        }

        canvas.restore();
    }

    /**
     * EXACTLY and UNSPECIFIED return the spec size unchanged. AT_MOST returns the padding plus the
     * largest of the two line heights and the text height. Example: padding of 4 and 4, 6 px lines
     * and 32 px text give 40.
     */
    private int measureHeight(int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int result = heightSize;
        if (heightMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.UNSPECIFIED) {
            if (heightMode == MeasureSpec.AT_MOST) {
                int textHeight = (int) (mPaint.descent() - mPaint.ascent());
                result = getPaddingTop() + getPaddingBottom() + Math.max(
                        Math.max(mReachHeight, mUnReachHeight), textHeight
                );
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Truncates toward zero: 5 dp at density 1.5 is 7.5 px, returned as 7.
     */
    protected int dp2px(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                getResources().getDisplayMetrics());
    }

    /**
     * Scales by the user's font scale as well as the density, then truncates like dp2px.
     */
    protected int sp2px(int spVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, getResources()
                .getDisplayMetrics());
    }

}
