/*
 * Provides a joystick view that draws a background bitmap and a knob bitmap, moves the knob by
 * touch drags or by device tilt, and keeps it inside the background circle. After every move it
 * sends the knob's view coordinates to an IPointPost listener. Sizes are computed once, on the
 * first pre-draw, from the view width and the bitmaps' widths, and reported through
 * IPostWidthVaule. setSensor turns touch off so setSensorListener drives the knob. setStable and
 * setFlag decide whether a lift recentres both axes or only X, and setReversal flips the tilt
 * mapping.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.app.funsnap.R;

public class LeftRockerCopy extends View {
    private static final String TAG = "LeftRockerCopy";


    /**
     * Both radii are set in onPreDraw and stay 0 until the first layout.
     */
    public float mRockerBg_R, mRockerBtn_R;
    private float mRockerBg_X, mRockerBg_Y, mRockerBtn_X, mRockerBtn_Y;
    public Bitmap mBmpRockerBg, mBmpRockerBtn;// 摇杆背景/摇杆按钮位图
    /**
     * Position of the previous touch event; the knob moves by the finger's change in position
     * instead of jumping to the finger.
     */
    private float lastX = 0, lastY = 0, delX = 0, delY = 0;
    /**
     * Added to half the view size in the tilt mapping, which raises how far a given tilt moves the
     * knob.
     */
    private int responseSpeed = 200;
    IPointPost listener;
    private IPostWidthVaule iPostWidthVaule;
    private boolean isStable;
    private boolean isSensor;
    private boolean isRightView;
    private boolean isReversal;
    private PointF mCenterPoint;
    /**
     * Read as radians in setSensorListener; the caller's array is kept, not copied.
     */
    private float[] accValues;

    /**
     * 屏幕倾斜的最小角度（度数）
     */
    public static final int SENSOR_MIN_ROTATE = 10;
    /**
     * 屏幕倾斜的最大角度（度数）
     */
    public static final int SENSOR_MAX_ROTATE = 70;
    /**
     * 屏幕倾斜角度的范围（度数）
     */
    public static final int SENSOR_ROTATE_LEVEL = SENSOR_MAX_ROTATE - SENSOR_MIN_ROTATE;

    public interface IPointPost {
        void post(float x, float y);
    }

    public interface IPostWidthVaule {
        void getViewWidth(int viewWidth, float rockerBtnRadius);
    }

    /**
     * The radii are not recomputed here, so a bitmap set after layout is drawn with the sizes
     * taken from the first one.
     */
    public void setBmpRockerBg(Bitmap bmpRockerBg) {
        this.mBmpRockerBg = bmpRockerBg;
    }

    public LeftRockerCopy(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 摇杆背景
        this.mBmpRockerBg = BitmapFactory.decodeResource(context.getResources(), R.mipmap.left_flywaycontrolrange);
        // 摇杆球
        this.mBmpRockerBtn = BitmapFactory.decodeResource(context.getResources(), R.mipmap.btn_down);
        Log.d(TAG, "摇杆的宽高:" + mBmpRockerBtn.getWidth() + "," + mBmpRockerBtn.getHeight());
        Log.i(TAG, "背景的宽高:" + mBmpRockerBg.getWidth() + "," + mBmpRockerBg.getHeight());

        // The listener removes itself and runs once, so later size changes do not update the
        // centre or the radii.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                //移除监听
                getViewTreeObserver().removeOnPreDrawListener(this);
                Log.e("RockerCopy", getWidth() + "/" + getHeight());
                mCenterPoint = new PointF((float) getWidth() / 2, (float) getHeight() / 2);

                mRockerBg_X = mCenterPoint.x;
                mRockerBg_Y = mCenterPoint.y;
                mRockerBtn_X = mCenterPoint.x;
                mRockerBtn_Y = mCenterPoint.y;
                Log.e(TAG, "onPreDraw: 中心点的坐标 x==" + mCenterPoint.x + "y==" + mCenterPoint.y);
                // 按背景与按钮位图宽度的比例分配半径
                float temp = (float) (mBmpRockerBg.getWidth()) / (float) (mBmpRockerBg.getWidth() + mBmpRockerBtn.getWidth());
                mRockerBg_R = temp * getWidth() / 2;
                Log.i(TAG, "背景的半径:" + mRockerBg_R);
                mRockerBtn_R = (1 - temp) * getWidth() / 2;
                Log.i(TAG, "摇杆的半径为:" + mRockerBtn_R);
                if (iPostWidthVaule != null) {
                    Log.e(TAG, getWidth() + "..." + mRockerBtn_R);
                    iPostWidthVaule.getViewWidth(getWidth(), mRockerBtn_R);
                }
                // Returning true lets this draw pass go ahead.
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bitmap is scaled into a square around its centre with side twice its radius.
        canvas.drawBitmap(mBmpRockerBg, null, new Rect((int) (mRockerBg_X - mRockerBg_R), (int) (mRockerBg_Y - mRockerBg_R), (int) (mRockerBg_X + mRockerBg_R), (int) (mRockerBg_Y + mRockerBg_R)), null);
        canvas.drawBitmap(mBmpRockerBtn, null, new Rect((int) (mRockerBtn_X - mRockerBtn_R), (int) (mRockerBtn_Y - mRockerBtn_R), (int) (mRockerBtn_X + mRockerBtn_R), (int) (mRockerBtn_Y + mRockerBtn_R)), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while the sensor is in control means this view receives no more events
        // for the gesture.
        if (isSensor) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                delX = event.getX() - lastX;
                delY = event.getY() - lastY;
                mRockerBtn_X += delX;
                mRockerBtn_Y += delY;
                limitInCircle();
                if (listener != null) {
                    listener.post(mRockerBtn_X, mRockerBtn_Y);
                }
                // The finger position is stored, not the clamped knob position, so after hitting
                // the rim the knob moves again as soon as the finger moves back.
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
            // A cancel (a parent took the gesture) ends the touch as a lift does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Stable mode and the right view recentre both axes; otherwise only X returns to
                // the centre and Y keeps its value.
                if (isStable) {
                    mRockerBtn_X = mCenterPoint.x;
                    mRockerBtn_Y = mCenterPoint.y;
                    Log.e(TAG, "onTouchEvent: mRockerBtn_X=" + mRockerBtn_X);
                    if (listener != null) {
                        listener.post(mRockerBtn_X, mRockerBtn_Y);
                    }

                } else {
                    if (isRightView) {
                        mRockerBtn_X = mCenterPoint.x;
                        mRockerBtn_Y = mCenterPoint.y;
                        if (listener != null) {
                            listener.post(mRockerBtn_X, mRockerBtn_Y);
                        }
                    } else {
                        mRockerBtn_X = mCenterPoint.x;
                        if (listener != null) {
                            listener.post(mRockerBtn_X, mRockerBtn_Y);
                        }
                    }
                }

                invalidate();
                break;
        }
        return true;
    }

    // 将摇杆按钮限制在背景圆内
    private void limitInCircle() {
        // At or beyond the background radius, the knob is placed on the rim along the same angle
        // from the centre.
        if (Math.sqrt(Math.pow(mRockerBg_X - mRockerBtn_X, 2) + Math.pow(mRockerBg_Y - mRockerBtn_Y, 2)) >= mRockerBg_R) {
            double d = getRad(mRockerBg_X, mRockerBg_Y, mRockerBtn_X, mRockerBtn_Y);
            setXY(mRockerBg_X, mRockerBg_Y, mRockerBg_R, d);
        }
    }

    public void setStable(boolean stable) {
        isStable = stable;
    }

    //重置位置
    public void resetPostion() {
        // Integer division: a width of 301 gives 150, half a pixel from mCenterPoint's 150.5.
        mRockerBtn_X = getWidth() / 2;
        mRockerBtn_Y = getHeight() / 2;
        if (listener != null) {
            listener.post(mRockerBtn_X, mRockerBtn_Y);
        }
        invalidate();
    }

    /**
     * 设置是否开启陀螺仪控制
     */
    public void setSensor(boolean isOpen) {
        isSensor = isOpen;
    }

    public void setFlag(boolean rightView) {
        isRightView = rightView;
    }

    public void setReversal(boolean reversal) {
        isReversal = reversal;
    }

    //传感器设置
    public void setSensorListener(SensorEvent event) {
        // For TYPE_ORIENTATION, values[1] is pitch and values[2] is roll, both in degrees.
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            float x = values[1];
            float y = values[2];
            int roundX = getWidth() / 2;
            int roundY = getHeight() / 2;
            // Past 35 degrees of roll, the pitch from accValues, converted from radians, replaces
            // the sensor's pitch when that array is set.
            if (Math.abs(y)>35){
                if (accValues!=null){
                    x = (float) Math.toDegrees(accValues[1]);
                }
            }

            // For a 400 px wide view, roundX is 200 and the gain is 400, so a 30 degree pitch
            // (sine 0.5) gives newX = 400, and limitInCircle then pulls the knob back onto the
            // rim.
            int newX = (int) (roundX +
                    (roundX + responseSpeed) * (Math.sin(Math.toRadians(x))));
            int newY = (int) (roundY +
                    (roundY + responseSpeed) * (Math.sin(Math.toRadians(y))));

            // Reversal keeps X and mirrors Y about the view's height; the normal mapping mirrors X
            // instead.
            if (isReversal) {
                mRockerBtn_X = newX;
                mRockerBtn_Y = getHeight() - newY;
            } else {
                mRockerBtn_X = getWidth() - newX;
                mRockerBtn_Y = newY;
            }
            limitInCircle();
            if (listener != null) {
                listener.post(mRockerBtn_X, mRockerBtn_Y);
            }
            invalidate();
        }
    }

    /**
     * Returns the angle of the second point around the first, in radians. With (0,0) and a point
     * above at (0,-10), x is 0 and xie is 10, so acos gives pi/2 and the sign flip gives -pi/2. In
     * setXY that gives a cosine of 0 and a sine of -1, a point straight up in screen coordinates.
     */
    public double getRad(float px1, float py1, float px2, float py2) {
        // 得到两点X的距离
        float x = px2 - px1;
        // 得到两点Y的距离
        float y = py1 - py2;
        // 算出斜边长
        float xie = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        // 得到这个角度的余弦值
        float cosAngle = x / xie;
        // 通过反余弦定理获取到其角度的弧度
        float rad = (float) Math.acos(cosAngle);
        // 注意：当触屏的位置Y坐标<摇杆的Y坐标我们要取反值-0~-180
        if (py2 < py1) {
            rad = -rad;
        }
        return rad;
    }

    /**
     * Puts the knob on the circle of radius R around the centre at angle rad, with screen y
     * pointing down.
     */
    public void setXY(float centerX, float centerY, float R, double rad) {
        // 获取圆周运动的X坐标
        mRockerBtn_X = (float) (R * Math.cos(rad)) + centerX;
        // 获取圆周运动的Y坐标
        mRockerBtn_Y = (float) (R * Math.sin(rad)) + centerY;
    }

    public void setListener(IPointPost listener) {
        this.listener = listener;
    }

    public void setOnWidthListener(IPostWidthVaule iPostWidthVaule) {
        this.iPostWidthVaule = iPostWidthVaule;
    }

    public void setAccValues(float[] values) {
        accValues = values;
    }
}
