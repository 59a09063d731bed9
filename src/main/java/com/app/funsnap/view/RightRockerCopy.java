/*
 * Draws a bitmap joystick whose knob is moved by dragging or by orientation-sensor readings, and
 * reports each knob position, in view pixels, to an IPointPost listener. The constructor decodes
 * both bitmaps and registers a one-shot pre-draw hook. That hook fixes the centre and both radii
 * from the laid-out width and passes them once to an IPostWidthVaule, which therefore has to be
 * set before the first draw. Touch drags and setSensorListener both write the shared knob centre,
 * clamp it to the background circle with limitInCircle, notify the listener and redraw. In sensor
 * mode, touches only toggle mIsDownFlag.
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

public class RightRockerCopy extends View {

    public static final int SENSOR_MIN_ROTATE = 10;
    public static final int SENSOR_MAX_ROTATE = 70;
    /**
     * Span between the two bounds: 70 - 10 = 60.
     */
    public static final int SENSOR_ROTATE_LEVEL = SENSOR_MAX_ROTATE - SENSOR_MIN_ROTATE;
    public Bitmap mBmpRockerBg;//摇杆的背景图片
    public Bitmap mBmpRockerBtn;//摇杆图片

    public float mRockerBg_R;//背景图片的半径
    public float mRockerBtn_R;//摇杆的半径
    private float mRockerBg_X, mRockerBg_Y;//背景的中心坐标
    private float mRockerBtn_X, mRockerBtn_Y;//按钮的中心坐标

    /**
     * Written only by the sensor-mode branch of onTouchEvent: true while a finger is down or
     * moving, false after a lift or cancel.
     */
    public boolean mIsDownFlag;//是否响应点击移动操作的标志
    /**
     * Null until the first pre-draw pass, and the release handling in onTouchEvent reads it, so a
     * touch has to end after the view has been laid out and drawn.
     */
    private PointF mCenterPoint;
    private IPostWidthVaule iPostWidthVaule;
    private static final String TAG = RightRockerCopy.class.getSimpleName();
    /**
     * 是否需要摇杆回到中心点
     */
    private boolean isStable;

    /**
     * Finger position from the previous touch event; each move adds only the difference to the
     * knob, so the knob follows relative motion instead of jumping under the finger.
     */
    private float lastX = 0, lastY = 0;

    private float delX = 0, delY = 0;
    /**
     * 重力感应的灵敏度
     */
    private int responseSpeed = 200;
    /**
     * 标识是否为重力感应
     */
    private boolean isSensor;
    private boolean isRightView;
    private boolean isReversal;//是否反转
    /**
     * Set from outside through setAccValues; when present, its element 1 is read as radians and
     * replaces the orientation pitch once the roll passes 35 degrees.
     */
    private float[] accValues;

    public void setBmpRockerBg(Bitmap mBmpRockerBg) {
        this.mBmpRockerBg = mBmpRockerBg;
    }


    public RightRockerCopy(Context context, AttributeSet attrs) {
        super(context, attrs);
        //实例化背景图片与摇杆图片
        mBmpRockerBg = BitmapFactory.decodeResource(context.getResources(), R.mipmap.right_flywaycontrolrange);
        mBmpRockerBtn = BitmapFactory.decodeResource(context.getResources(), R.mipmap.btn_down);
        //打印摇杆的尺寸
        Log.d(TAG, "摇杆的宽高:" + mBmpRockerBtn.getWidth() + "," + mBmpRockerBtn.getHeight());
        //打印背景的尺寸
        Log.i(TAG, "背景的宽高:" + mBmpRockerBg.getWidth() + "," + mBmpRockerBg.getHeight());
        this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first makes the geometry below run only on the first draw, so
                // later size changes do not move the centre or the radii.
                RightRockerCopy.this.getViewTreeObserver().removeOnPreDrawListener(this);
                Log.e("RockerCopy", getWidth() + "/" + getHeight());
                //通过该语句确定摇杆和背景的中心点坐标
                mCenterPoint = new PointF(getWidth() / 2.0F, getHeight() / 2.0F);
                mRockerBg_X = mCenterPoint.x;//获取中心点X坐标
                mRockerBg_Y = mCenterPoint.y;//获取中心点Y坐标

                mRockerBtn_X = mCenterPoint.x;
                mRockerBtn_Y = mCenterPoint.y;//初始中心点
                Log.e(TAG, "onPreDraw: 中心点的坐标 x==" + mCenterPoint.x + "y==" + mCenterPoint.y);
                //动态获取控件的宽高，计算摇杆的背景半径与摇杆半径
                float bgBt_r = (float) mBmpRockerBg.getWidth() / (float) (mBmpRockerBg.getWidth() + mBmpRockerBtn.getWidth());
                mRockerBg_R = getWidth() * bgBt_r / 2;//计算背景图片的半径
                Log.i(TAG, "背景的半径:" + mRockerBg_R);
                mRockerBtn_R = (1 - bgBt_r) * getWidth() / 2;//计算摇杆图片的半径
                Log.i(TAG, "摇杆的半径为:" + mRockerBtn_R);
                if (iPostWidthVaule != null) {
                    Log.e(TAG, getWidth() + "..." + mRockerBtn_R);
                    iPostWidthVaule.getViewWidth(getWidth(), getHeight(), mRockerBtn_R);
                }
                return true;
            }
        });

    }


    /**
     * 进行绘制
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bitmap is scaled into the square around its own centre, so the decoded bitmap sizes
        // matter only through the ratio computed in the pre-draw hook.
        canvas.drawBitmap(mBmpRockerBg, null, new Rect((int) (mRockerBg_X - mRockerBg_R), (int) (mRockerBg_Y - mRockerBg_R), (int) (mRockerBg_X + mRockerBg_R), (int) (mRockerBg_Y + mRockerBg_R)), null);
        canvas.drawBitmap(mBmpRockerBtn, null, new Rect((int) (mRockerBtn_X - mRockerBtn_R), (int) (mRockerBtn_Y - mRockerBtn_R), (int) (mRockerBtn_X + mRockerBtn_R), (int) (mRockerBtn_Y + mRockerBtn_R)), null);
    }

    /**
     * 设置摇杆的位置,使得能响应点击与移动
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In sensor mode a touch never moves the knob; the event is still consumed so that up and
        // cancel arrive and clear the flag.
        if (isSensor) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    mIsDownFlag = true;//触屏时设置改标志位为 True ，表明此时触屏有效
                    break;
                // A cancel (a parent took the gesture) ends the touch as a lift does.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mIsDownFlag = false;
                    break;
            }
            Log.e(TAG, "onSensorChanged:mIsDownFlagbbb= " + mIsDownFlag);
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                delX = event.getX() - lastX;
                delY = event.getY() - lastY;
                mRockerBtn_X = mRockerBtn_X + delX;
                mRockerBtn_Y = mRockerBtn_Y + delY;
                limitInCircle();//判断圆圈落在大圆里面还是外边
                if (listener != null) {
                    listener.post(mRockerBtn_X, mRockerBtn_Y);
                }
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Stable mode and the right view recentre both axes; otherwise only X is recentred
                // and Y keeps its last value after release.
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
                    } else {
                        mRockerBtn_X = mCenterPoint.x;
                    }
                    if (listener != null) {
                        listener.post(mRockerBtn_X, mRockerBtn_Y);
                    }
                }
                invalidate();
        }

        return true;
    }

    /**
     * 姑且用这个方法判断吧
     * 获取点击的坐标落在大圆内还是外
     */

    private void limitInCircle() {
        // The knob is clamped once its centre reaches or passes the background radius; only the
        // centre is tested, so the knob image can still extend past the rim by its own radius.
        if (Math.sqrt(Math.pow((mRockerBg_X - mRockerBtn_X), 2) + Math.pow((mRockerBg_Y - mRockerBtn_Y), 2)) >= mRockerBg_R) {
            //如果相切圆落在大圆圈外，那么需要重新设置相切圆的坐标值使其落在大圆圈内

            double rad = getRad(mRockerBg_X, mRockerBg_Y, mRockerBtn_X, mRockerBtn_Y);
            setXY(mRockerBg_X, mRockerBg_Y, mRockerBg_R, rad);

        }


    }

    public void setStable(boolean stable) {
        isStable = stable;
    }

    public void resetPostion() {
        // Uses integer halves of the size rather than mCenterPoint, so for an odd width such as
        // 401 the knob goes to 200, half a pixel from the drawn centre.
        mRockerBtn_X = getWidth() / 2;
        mRockerBtn_Y = getHeight() / 2;
        if (listener != null) {
            listener.post(mRockerBtn_X, mRockerBtn_Y);
        }
        invalidate();
    }

    public void setSensor(boolean isSensor) {
        this.isSensor = isSensor;
    }

    public void setFlag(boolean isRightRockView) {
        isRightView = isRightRockView;
    }

    public void setReversal(boolean reversal) {
        isReversal = reversal;
    }

    public void setSensorListener(SensorEvent event) {
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            //方向传感器处理
            float y = values[1];
            float z = values[2];
            int whidth = getWidth() / 2;
            int height = getHeight() / 2;
            // Past 35 degrees of roll, the horizontal axis is taken from accValues instead of the
            // orientation pitch.
            if (Math.abs(z) > 35 && accValues != null) {
                //横向移动用加速度传感器控制
                y = (float) Math.toDegrees(accValues[1]);
            }
            // Maps tilt through a sine whose amplitude is larger than half the view. Example:
            // width 400 and y = 30 degrees give 200 + (200 + 200) * 0.5 = 400, the right edge,
            // which limitInCircle then pulls back to the rim. A larger responseSpeed reaches the
            // rim at a smaller tilt.
            int left = (int) (whidth + (whidth + responseSpeed) * Math.sin(Math.toRadians(y)));
            int top = (int) (height + (height + responseSpeed) * Math.sin(Math.toRadians(z)));

            // Reversal swaps which side each axis is mirrored on.
            if (isReversal) {
                mRockerBtn_X = left;
                mRockerBtn_Y = getHeight() - top;
            } else {
                mRockerBtn_X = getWidth() - left;
                mRockerBtn_Y = top;
            }
            limitInCircle();//判断圆圈落在大圆里面还是外边
            if (listener != null) {
                listener.post(mRockerBtn_X, mRockerBtn_Y);
            }
            invalidate();
        }
    }

    /**
     * 获取两点之间的弧度
     */
    public double getRad(float px1, float py1, float px2, float py2) {
        //得到两点X的距离
        float x = px2 - px1;
        //得到两点Y的距离
        float xie = (float) (Math.sqrt(Math.pow((px1 - px2), 2) + Math.pow((py1 - py2), 2)));//算出斜边长
        // acos gives 0 to pi from the x difference alone, and the sign comes from y below, so with
        // y growing downwards a point above the centre gets a negative angle. Example: centre
        // (200, 200) and knob (200, 100) give acos(0) = pi/2, negated to -pi/2. limitInCircle
        // calls this only when the distance is at least the radius, so the hypotenuse is non-zero
        // while that radius is positive.
        float cosAngle = x / xie;//求出余弦值
        float rad = (float) Math.acos(cosAngle);
        if (py2 < py1) {//注意当触屏的位置Y坐标<摇杆的Y坐标我们要取反值
            rad = -rad;
        }
        return rad;
    }


    public void setXY(float centerX, float centerY, float rockerBg_r, double rad) {


        // Places the knob on the rim at that angle; continuing the example with radius 150,
        // cos(-pi/2) = 0 and sin(-pi/2) = -1 give (200, 50).
        mRockerBtn_X = (float) (rockerBg_r * Math.cos(rad)) + centerX;
        mRockerBtn_Y = (float) (rockerBg_r * Math.sin(rad)) + centerY;

    }

    /**
     * Receives each knob position in view pixels after clamping; it may be null, and each caller
     * checks for that.
     */
    IPointPost listener;

    public void setListener(IPointPost l) {
        listener = l;
    }

    public void setOnWidthListener(IPostWidthVaule vaule) {
        this.iPostWidthVaule = vaule;
    }

    public void setAccValues(float[] accValues) {
        this.accValues = accValues;
    }

    public interface IPointPost {
        void post(float x, float y);
    }

    /**
     * Called once, from the first pre-draw pass, with the view size and the computed knob radius.
     */
    public interface IPostWidthVaule {
        void getViewWidth(int viewW, int viewH, float cycleRadius);
    }
}
