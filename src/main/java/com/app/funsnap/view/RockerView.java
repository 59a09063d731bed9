/*
 * Draws a joystick entirely with Paint: an outer ring and disc, a knob with its own ring, and four
 * gradient guide lines running from the rim toward the centre. The knob position lives in mCurX
 * and mCurY, where the sentinel VALUE_OF_CENTER means the view centre. onDraw substitutes the
 * centre for that sentinel, while the IPointPost listener receives it unchanged on release. Drags
 * and orientation readings both move the knob, clamp it to the outer circle with limitInCircle,
 * notify the listener and redraw. limitInCircle uses the radius set by the latest onDraw, which is
 * 0 before the first one.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

public class RockerView extends AppCompatImageView {
    private final String TAG = RockerView.class.getSimpleName();
    /**
     * 通知监听事件
     */
    private IPointPost listener;
    private Paint mLinePaint;
    private Paint mRlinePaint;

    private boolean isStable;

    /**
     * When true, touches are refused and only setSensorListener moves the knob.
     */
    private boolean isSensor;

    /**
     * The radius of inner circle
     */
    public float innerCircleR = standardValue(16f);
    /**
     * The stroke width of inner circle
     */
    private float innerStroke = standardValue(2f);
    /**
     * The radius of inner circle stroke
     */
    private float innerStrokeR = innerCircleR + innerStroke;
    /**
     * Integer.MAX_VALUE converts to the same float each time, so the == tests against the float
     * coordinates match exactly whenever a coordinate holds the sentinel.
     */
    public final int VALUE_OF_CENTER = Integer.MAX_VALUE;
    public float mCurX = VALUE_OF_CENTER;
    public float mCurY = VALUE_OF_CENTER;
    /**
     * The radius of out circle;
     */
    private float outCircleR;


    /**
     * The radius of out stroke
     */
    public float outStrokeR;

    private Paint mPaintInner;
    private Paint mPaintInerStroke;
    /**
     * Tilt in degrees that moves the knob by half the view size; setSensorListener divides by
     * twice this value.
     */
    private float MAX_ANGLE = 45f;


    /**
     * The stroke width of out circle stroke
     */
    private float outStroke = standardValue(3f);

    private float lineStroke = standardValue(4f);
    /**
     * Makes release recentre both axes even when isStable is false.
     */
    private boolean isRightView;

    private Paint mPaintStroke;
    private Paint mPaintOuter;
    public RockerView(Context context) {
        super(context);
        init();
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initializes the paints
     */
    private void init() {
        mPaintStroke = new Paint();
        mPaintStroke.setAntiAlias(true);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(outStroke);
        mPaintStroke.setColor(Color.parseColor("#80FFFFFF"));

        mPaintOuter = new Paint();
        mPaintOuter.setAntiAlias(true);
        mPaintOuter.setDither(true);
        mPaintOuter.setColor(Color.parseColor("#80B8B8B8"));
        mPaintOuter.setStyle(Paint.Style.FILL);
        mPaintOuter.setStrokeWidth(standardValue(2f));


        mPaintInerStroke = new Paint();
        mPaintInerStroke.setColor(Color.WHITE);
        mPaintInerStroke.setAntiAlias(true);
        mPaintInerStroke.setDither(true);
        mPaintInerStroke.setStrokeWidth(innerStroke);
        mPaintInerStroke.setStyle(Paint.Style.STROKE);


        mPaintInner = new Paint();
        mPaintInner.setDither(true);
        mPaintInner.setAntiAlias(true);
        mPaintInner.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintInner.setColor(Color.parseColor("#80F0F0F0"));


        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setDither(true);
        mLinePaint.setStrokeWidth(lineStroke);
        // The gradient is fixed in canvas coordinates from (0, 0) to (120, 120) and mirrored
        // beyond that, so a line's shading depends on where it lies in the view, not on its own
        // ends.
        Shader shader = new LinearGradient(0, 0, 120, 120
                , Color.parseColor("#80FFFFFF"), Color.parseColor("#00FFFFFF")
                , Shader.TileMode.MIRROR);
        mLinePaint.setShader(shader);

        mRlinePaint = new Paint();
        mRlinePaint.setStrokeWidth(lineStroke);
        mRlinePaint.setAntiAlias(true);
        mRlinePaint.setDither(true);
        Shader shader1 = new LinearGradient(0, 0, 120, 120
                , Color.parseColor("#80FFFFFF"), Color.parseColor("#00FFFFFF")
                , Shader.TileMode.MIRROR);
        mRlinePaint.setShader(shader1);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outer radius leaves room for the knob plus an 8 dp margin. Example: 300 by 400 px at
        // density 2 gives 150 - 32 - 16 = 102, and the ring radius 3 + 102 = 105, so the 6 px
        // stroke spans 102 to 108 and meets the disc edge.
        outCircleR = (this.getWidth() <= this.getHeight()) ? this.getWidth() / 2f : this.getHeight() / 2f;
        outCircleR = outCircleR - innerCircleR -
                standardValue(8f);
        outStrokeR = outStroke / 2f + outCircleR;
        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, outStrokeR, mPaintStroke);
        //外圆
        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, outCircleR, mPaintOuter);
        canvas.drawCircle(mCurX == VALUE_OF_CENTER ? this.getWidth() / 2 : mCurX,
                mCurY == VALUE_OF_CENTER ? this.getHeight() / 2 : mCurY, innerStrokeR, mPaintInerStroke);
        canvas.drawCircle(mCurX == VALUE_OF_CENTER ? this.getWidth() / 2 : mCurX,
                mCurY == VALUE_OF_CENTER ? this.getHeight() / 2 : mCurY, innerCircleR, mPaintInner);
      //内圆圈

        //外加一条导航线, 直线由浅到深
        //精线长度
        float lineDistance1 = this.getWidth() / 3;
        float lineDistance2 = this.getHeight() / 3;
        // Left and top lines run from the rim inward to one third of the size; the right and
        // bottom ones end at two thirds when that axis is the smaller one. Example: width 300,
        // innerCircleR 32 and 8 dp = 16 give outCircleR 102, so the right line ends at 150 + 102 -
        // 100 + 32 + 16 = 200.
        canvas.drawLine(this.getWidth() / 2 - outCircleR, this.getHeight() / 2,
                lineDistance1, this.getHeight() / 2, mRlinePaint);
        canvas.drawLine(this.getWidth() / 2, this.getHeight() / 2 - outCircleR,
                this.getWidth() / 2, lineDistance2, mRlinePaint);

        canvas.drawLine(this.getWidth() / 2 + outCircleR, this.getHeight() / 2,
                this.getWidth() / 2 + outCircleR -
                        this.getWidth() / 3 + innerCircleR + standardValue(8f),
                this.getHeight() / 2,
                mLinePaint);
        canvas.drawLine(this.getWidth() / 2, this.getHeight() / 2 + outCircleR,
                this.getWidth() / 2, this.getHeight() / 2 + outCircleR -
                        this.getHeight() / 3
                        + innerCircleR + standardValue(8f), mLinePaint);
    }


    /**
     * Receives the knob centre in view pixels, or VALUE_OF_CENTER for an axis that was reset on
     * release.
     */
    public interface IPointPost {
        void post(float x, float y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the down event means this view gets no further events of that
        // gesture while sensor mode is on.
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
                // The sentinel has to become the real centre before the delta is added, because
                // Integer.MAX_VALUE plus a few pixels would no longer read as the centre.
                if (mCurX == VALUE_OF_CENTER) {
                    mCurX = this.getWidth() / 2;
                }
                if (mCurY == VALUE_OF_CENTER) {
                    mCurY = this.getHeight() / 2;
                }
                mCurX = mCurX + delX;
                mCurY = mCurY + delY;
                limitInCircle();//判断圆圈落在大圆里面还是外边
                if (listener != null) {
                    listener.post(mCurX, mCurY);
                }
                invalidate();
                lastX = event.getX();
                lastY = event.getY();
                break;
            // A cancel (a parent took the gesture) ends the touch as a lift does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Stable mode and the right view reset both axes to the sentinel; otherwise only X
                // is reset and Y keeps its value after release.
                if (isStable) {
                    mCurX = VALUE_OF_CENTER;
                    mCurY = VALUE_OF_CENTER;
                    invalidate();
                    if (listener != null) {
                        listener.post(mCurX, mCurY);
                    }
                } else {
                    if (isRightView) {
                        mCurX = VALUE_OF_CENTER;
                        mCurY = VALUE_OF_CENTER;
                    } else {
                        mCurX = VALUE_OF_CENTER;
                    }

                    if (listener != null) {
                        listener.post(mCurX, mCurY);
                    }
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Finger position of the previous event, so each move shifts the knob by the finger's movement
     * instead of snapping it under the finger.
     */
    private float lastX = 0, lastY = 0;

    private float delX = 0, delY = 0;


    private void limitInCircle() {
        PointF centralPoint = new PointF(this.getWidth() / 2, this.getHeight() / 2);
        PointF touchPoint = new PointF(mCurX, mCurY);
        // Slope of the line from the centre to the knob, used to find the rim point in the same
        // direction. Straight above or below the centre it is infinite, which atan turns into 90
        // degrees up or down.
        final double tanVal = (double) (centralPoint.y - touchPoint.y)
                / (double) (centralPoint.x - touchPoint.x);//通过摇杆，鼠标点击坐标计算正切值
        // With outCircleR still 0 before the first draw, any offset from the centre is pulled back
        // onto the centre itself.
        if (getDistanceBetween2Points(centralPoint, touchPoint) > outCircleR) {//如果移动距离超过了 中心与外边界的 半径 就要计算摇杆应该在的位置
            PointF borderPoint;
            // atan stays within -90..90 degrees, so point [0] is left of centre and point [1] is
            // right. A touch left of centre takes [0], and so does one straight above or below it.
            if ((centralPoint.x - touchPoint.x) >= 0 && (centralPoint.y - touchPoint.y) > 0
                    || (centralPoint.x - touchPoint.x) >= 0 && (centralPoint.y - touchPoint.y) <= 0) {//触摸点在中心左侧
                // Example: centre (150, 150), outCircleR 100 and touch (0, 0) give tanVal 1, so
                // the rim point is [0] = (79.3, 79.3). A touch at (300, 150) gives tanVal -0.0,
                // and point [1] = (250, 150).
                borderPoint = getBetweenPoints(centralPoint, outCircleR, tanVal)[0];
            } else {//触摸点在中心右侧
                borderPoint = getBetweenPoints(centralPoint, outCircleR, tanVal)[1];
            }
            mCurX = borderPoint.x;
            mCurY = borderPoint.y;
            Log.e(TAG, "修改后的坐标点:(" + mCurX + "," + mCurY + ")");
        }

    }

    /**
     * Converts dp to pixels by the screen density; 16 dp at density 2 is 32 px.
     */
    public float standardValue(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                , value, this.getContext().getResources().getDisplayMetrics());
    }

    /***
     * 获取两个点之间的距离
     * @param point1
     * @param point2
     * @return
     */
    public float getDistanceBetween2Points(PointF point1, PointF point2) {
        float distance = (float) Math.sqrt(Math.pow(point1.y - point2.y, 2) +
                Math.pow(point1.x - point2.x, 2));
        return distance;
    }

    /***
     * 获取一个点到另个一点指定距离  指定点的坐标  距离  正切值
     *
     * @param centralPoint
     * @param distance
     * @param tanVal
     * @return
     */
    public PointF[] getBetweenPoints(PointF centralPoint, float distance, Double tanVal) {
        float movex = 0;
        float movey = 0;
        // A null tanVal takes the else branch, giving two points level with the centre at the
        // given distance.
        if (tanVal != null) {
            // atan stays within -90 to 90 degrees, so for a non-negative distance movex is never
            // negative. Point 0 therefore lies left of the centre and point 1 right of it, or both
            // lie level with it.
            double radian = (float) Math.atan(tanVal);
            //邻边
            movex = (float) (Math.cos(radian) * distance);
            //对边
            movey = (float) (Math.sin(radian) * distance);
        } else {
            movex = distance;
        }
        PointF[] points = new PointF[2];

        PointF mPoint0 = new PointF(centralPoint.x - movex, centralPoint.y - movey);
        PointF mPoint1 = new PointF(centralPoint.x + movex, centralPoint.y + movey);
        points[0] = mPoint0;
        points[1] = mPoint1;
        return points;
    }


    public void setStable(boolean flag) {
        this.isStable = flag;
    }

    public void setSensor(boolean isSensor) {
        this.isSensor = isSensor;
    }

    public void setFlag(boolean flag) {
        this.isRightView = flag;
    }

    public void setListener(IPointPost l) {
        listener = l;
    }

    public void setSensorListener(SensorEvent event) {
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            //方向传感器处理
            float y = values[1];
            float z = values[2];
            //将值限定在90上下
            if (y > 90) {
                y = 180 - y;
            }
            if (y < -90) {
                y = -180 - y;
            }
            if (y > 37) {
                y = 37;
            }
            if (y < -37) {
                y = -37;
            }
            if (z > 37) {
                z = 37;
            }
            if (z < -37) {
                z = -37;
            }
            Log.e(TAG, "当前y,z坐标为:(" + y + "," + z + ")");
            int whidth = this.getWidth() / 2;
            int height = this.getHeight() / 2;
            int newY = 0;
            int newX = 0;
            if (Math.abs(z) <= MAX_ANGLE) {//根据z轴来判断
                // With a height of 400 and z = 37, this gives 200 + (int) 164.4 = 364.
                newY = height + (int) (getHeight() * z / (MAX_ANGLE * 2));
            } else {
                if (z > MAX_ANGLE) {
                    newY = getHeight();
                }
            }
            if (Math.abs(y) <= MAX_ANGLE) {//根据y轴来判断
                // Horizontal counterpart: width 300 and y = 15 give 150 + 50 = 200, which without
                // reversal becomes mCurX = 300 - 200 = 100.
                newX = whidth + (int) (getWidth() * y / (MAX_ANGLE * 2));
            } else {
                if (y > MAX_ANGLE) {
                    newX = getWidth();
                }
            }
            // y轴决定横坐标, z轴决定纵坐标
            if (isReversal) {
                mCurX = newX;
                mCurY = getHeight() - newY;
            } else {
                mCurX = getWidth() - newX;
                mCurY = newY;
            }

            Log.e(TAG, "修改前的坐标点:(" + mCurX + "," + mCurY + ")");

            // At 37 degrees the knob lands about 41% of the size away from the centre, which can
            // be beyond outCircleR, so the clamp decides the final point.
            limitInCircle();//判断圆圈落在大圆里面还是外边
            if (listener != null) {
                listener.post(mCurX, mCurY);
            }
            invalidate();
        }
    }

    /**
     * Read only by setSensorListener; touch drags are never mirrored.
     */
    private boolean isReversal = false;

    public void setReversal(boolean reversal) {
        isReversal = reversal;
    }

}
