/*
 * A vertical image switch whose knob bitmap is dragged up and down over a background bitmap and
 * snaps to the top (on) or bottom (off) when released. Sizes and images come from XML attributes
 * in initAttrs, and the knob's top offset btnBotton is the one position shared by drawing, touch
 * handling and state changes. onTouch moves the knob while dragging and calls change() to clamp
 * it, then changeState() decides the state on release. setStateOn applies the same snapping from
 * code, and both paths swap the knob image, redraw and notify OnChangeListener.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.funsnap.R;
import com.app.funsnap.utils.AutoUtils;

public class SlideSwitch extends View implements View.OnTouchListener {

	private static final String TAG = SlideSwitch.class.getName();
	/**
	 * True when the knob sits at the top (offset 0); starts false because the constructor places
	 * the knob at the bottom.
	 */
	private boolean switchState = false;
	private Paint mPaint;
	private int mWidth;// 控件宽度
	private int mHeight;// 控件高度
	private int mbtWidth;// 滑块宽度
	private int mbtHeight;// 滑块高度

	private int lastY;// 最后一次落点
	private int downY;// 落下点

	private int mBgId;// 背景id
	private int mBtnbgId;// 滑块背景id

	private Bitmap bgBmp;//控制展示背景图片
	private Bitmap btnBmp;//控制展示滑块的图片

	/**
	 * Top edge of the knob measured from the top of the view, kept between 0 and juli.
	 */
	private int btnBotton = 0;// 滑块位置偏移
	/**
	 * Travel range of the knob, background height minus knob height; e.g. 200 and 80 give 120.
	 */
	private int juli;// 最大滑动距离
	/**
	 * Per-event drag delta, reset to 0 after each snap.
	 */
	private int dis;

	private Context context;
	private OnChangeListener mListener = null;
	private OnMoveListener mMoveListener = null;

	public interface OnChangeListener {
		void onChange(SlideSwitch slideSwitch, boolean check);
	}

	/**
	 * Called with true on press and on every move, and with false when the gesture ends.
	 */
	public interface OnMoveListener {
		void onMove(SlideSwitch slideSwitch, boolean action);
	}

	public SlideSwitch(Context context) {
		super(context);
	}

	/**
	 * init and initAttrs must run first, since the starting offset needs the final scaled heights;
	 * it places the knob at the bottom, the off end.
	 */
	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
		initAttrs(attrs);
		btnBotton = mHeight - mbtHeight;
		initData();

	}

	private void initData() {
		new TextView(context);

	}

	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		this.setOnTouchListener(this);
	}

	/**
	 * Ignores the parent's measure specs and always reports the size computed in initAttrs.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(bgBmp, 0, 0, mPaint);
		// The knob is drawn at x 0, so it is left-aligned inside the background.
		canvas.drawBitmap(btnBmp, 0, btnBotton, mPaint);
	}

	/**
	 * A width or height attribute of 0 (unset) falls back to the matching bitmap's own size, each
	 * value is then converted through AutoUtils, and both bitmaps are rescaled to the final sizes
	 * so drawing needs no scaling.
	 */
	public void initAttrs(AttributeSet attrs) {

		TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.SlideSwitch);

		mBgId = mTypedArray.getResourceId(R.styleable.SlideSwitch_bgImage, 0);
		mBtnbgId = mTypedArray.getResourceId(R.styleable.SlideSwitch_btnImage, 0);

		bgBmp = BitmapFactory.decodeResource(getResources(), mBgId);
		btnBmp = BitmapFactory.decodeResource(getResources(), mBtnbgId);

		mWidth = (int) mTypedArray.getDimension(R.styleable.SlideSwitch_switchWidth, 0);
		mHeight = (int) mTypedArray.getDimension(R.styleable.SlideSwitch_switchHeight, 0);
		mbtWidth = (int) mTypedArray.getDimension(R.styleable.SlideSwitch_btnImageWidth, 0);
		mbtHeight = (int) mTypedArray.getDimension(R.styleable.SlideSwitch_btnImageHeight, 0);
		Log.e(TAG, "initAttrs: mWidth="+mWidth+",mHeigh="+mHeight+",mbtWidth="+mbtWidth+",mbtHeight="+mbtHeight);


		// 如果未设置宽 高  获取背景图片宽高
		if (mWidth == 0) {
			mWidth = bgBmp.getWidth();
		}
		mWidth = AutoUtils.getDisplayWidthValue(mWidth);

		if (mHeight == 0) {
			mHeight = bgBmp.getHeight();
		}
		mHeight=AutoUtils.getDisplayHeightValue(mHeight);
		Log.e(TAG, "initAttrs: displayWidthValue=" + mWidth + "displayHeightValue="
				+ mHeight);

		if (mbtWidth == 0) {
			mbtWidth = btnBmp.getWidth();
		}
		mbtWidth=AutoUtils.getDisplayWidthValue(mbtWidth);

		if (mbtHeight == 0) {
			mbtHeight = btnBmp.getHeight();
		}
		mbtHeight = AutoUtils.getDisplayHeightValue(mbtHeight);
		Log.e(TAG, "initAttrs: mWidth=" + mWidth + "mHeigh=" + mHeight
				+ "mbtWidth="+mbtWidth+"mbtHeight="+mbtHeight);

		bgBmp = Bitmap.createScaledBitmap(bgBmp, mWidth, mHeight, true);
		btnBmp = Bitmap.createScaledBitmap(btnBmp, mbtWidth, mbtHeight, true);
		juli = mHeight - mbtHeight;//背景高度-滑块高度
		Log.e(TAG, "initAttrs: 最大滑动距离="+juli);
		mTypedArray.recycle();
	}

	/**
	 * Returns true for every action so the view keeps receiving the move and up events of a
	 * gesture it accepted.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mMoveListener != null) {
				mMoveListener.onMove(this, true);
			}

			downY = lastY = (int) event.getY();

			break;

		case MotionEvent.ACTION_MOVE:
			if (mMoveListener != null) {
				mMoveListener.onMove(this, true);
			}
			// 移动距离
			dis = (int) (event.getY() - lastY);
			lastY = (int) event.getY();
			btnBotton += dis;
			change();

			break;

		// A cancel (a parent took the gesture) ends the drag as a lift does.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mMoveListener != null) {
				mMoveListener.onMove(this, false);
			}
			lastY = (int) event.getY();
			changeState();
			break;
		}
		return true;
	}

	/**
	 * Snaps to whichever end is nearer using integer half of juli; with juli 120, an offset of 50
	 * (< 60) goes to the top and on, 60 or more goes to the bottom and off. The listener is told
	 * on every release even if the state did not change.
	 */
	private void changeState() {
		// 滑块偏移量 小于最大滑动距离的一半 设置为 滑块状态开
		if (btnBotton < (juli / 2)) {

			btnBotton = 0;
			switchState = true;
			btnBmp = BitmapFactory.decodeResource(getResources(),
					R.mipmap.btn_background);
			btnBmp = Bitmap.createScaledBitmap(btnBmp, mbtWidth, mbtHeight,
					true);
		} else {// 大于最大滑动距离一半 设置状态为 关
			btnBotton = juli;
			switchState = false;
			btnBmp = BitmapFactory.decodeResource(getResources(),
					R.mipmap.btn_background_off);
			btnBmp = Bitmap.createScaledBitmap(btnBmp, mbtWidth, mbtHeight,
					true);
		}
		// 如果回调接口不为空 则调用接口的
		if (mListener != null) {
			mListener.onChange(this, switchState);
		}
		invalidate();
		dis = 0;
	}

	/**
	 * Moving the knob to the chosen end first lets the same half-range test pick the on or off
	 * branch, image and callback as a release would; listeners are notified here too.
	 */
	public void setStateOn(boolean state) {
		if (state) {
			btnBotton = 0;
		} else {
			btnBotton = juli;
		}
		// 滑块偏移量 小于最大滑动距离的一半 设置为 滑块状态开
		if (btnBotton < (juli / 2)) {

			btnBotton = 0;
			switchState = true;
			btnBmp = BitmapFactory.decodeResource(getResources(),
					R.mipmap.btn_background);
			btnBmp = Bitmap.createScaledBitmap(btnBmp, mbtWidth, mbtHeight,
					true);
		} else {// 大于最大滑动距离一半 设置状态为 关
			btnBotton = juli;
			switchState = false;
			btnBmp = BitmapFactory.decodeResource(getResources(),
					R.mipmap.btn_background_off);
			btnBmp = Bitmap.createScaledBitmap(btnBmp, mbtWidth, mbtHeight,
					true);
		}
		// 如果回调接口不为空 则调用接口的
		if (mListener != null) {
			mListener.onChange(this, switchState);
		}
		invalidate();
		dis = 0;
	}

	/**
	 * Clamps the dragged offset into 0..juli so the knob cannot leave the background, then
	 * redraws.
	 */
	private void change() {
		if (btnBotton > juli) {
			btnBotton = juli;
		}
		if (btnBotton < 0) {
			btnBotton = 0;
		}
		invalidate();

	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.mListener = listener;
	}

	public void setOnMoveListener(OnMoveListener listener) {
		this.mMoveListener = listener;
	}

}
