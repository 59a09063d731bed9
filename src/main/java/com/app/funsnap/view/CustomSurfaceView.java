/*
 * Draws rectangles on a translucent overlay surface, either from the user's drag or from
 * coordinates passed to setPoint. Touch handling on the UI thread builds Paths and sets volatile
 * flags. A render thread started in surfaceCreated checks those flags about every 60 ms and
 * repaints. A second thread draws a box whenever setPoint has stored one with a nonzero left x.
 * All path and point edits and all draws lock on the class object, so every instance shares one
 * lock. The Paint and Paths exist only after surfaceCreated, and surfaceDestroyed stops and joins
 * both threads.
 */
package com.app.funsnap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    private final static String TAG = "CustomSurfaceView";
    private static int mCount = 0;
    /**
     * Loop condition of the render thread; volatile so the write made in surfaceDestroyed on the
     * UI thread is seen by that thread.
     */
    private volatile boolean running = true;
    private static final int ACTION_DOWN = 1000;
    private static final int ACTION_MOVE = 1001;
    private static final int ACTION_UP = 1002;
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;
    private Handler mHandler;
    private Paint mPaint;
    private Path mPath;
    /**
     * Set by onTouch on each move and cleared by the render thread once mMovePath has been
     * painted.
     */
    private volatile boolean mMoveDrawFlag;
    private Path mMovePath;
    /**
     * Anchor corner of the dragged box, taken on press and reused by every later move and lift.
     */
    private Point mDownPoint = new Point();
    private Point mTempPoint = new Point();
    private Point mMovePoint = new Point();
    private Point mUpPoint = new Point();
    /**
     * Box from setPoint; a left x of 0 means nothing is pending, so a box whose left edge is at x
     * 0 is not drawn.
     */
    private Point leftUpPoint = new Point();
    private Point rightDownPoint = new Point();
    public Thread mPre_thread;
    public Thread mAuto_thread;
    private volatile Boolean autoDrawPointFlag = true;
    private Canvas mCanvas;
    /**
     * Set on lift once mPath holds the final box; cleared by the render thread after painting it.
     */
    private volatile boolean mStartDrawFlag = false;
    public boolean isDownFlag = false;
    public boolean isUpFlag = false;

    public CustomSurfaceView(Context context) {
        this(context, null);
    }

    public CustomSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        mSurfaceHolder = getHolder();
        // Registering the callback lets the surface lifecycle start and stop the drawing threads.
        mSurfaceHolder.addCallback(this);
        setOnTouchListener(this);
        // Places this surface above another SurfaceView in the window, such as a video preview,
        // while it stays behind the window itself.
        setZOrderMediaOverlay(true);
        // A translucent format lets pixels cleared to transparent show what lies beneath.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        mPaint = new Paint();
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.BLUE);
        //设置线条画图
        mPaint.setStyle(Paint.Style.STROKE);

        mPath = new Path();
        mMovePath = new Path();

        // Both flags are set back to true because surfaceDestroyed cleared them, so a recreated
        // surface gets fresh, running threads.
        running = true;
        autoDrawPointFlag = true;
        Log.e(TAG, "surfaceCreated: autoDrawPointFlag=" + autoDrawPointFlag);
        mPre_thread = new Thread(new MyRunnable());
        Log.e(TAG, "surfaceCreated: mPre_threadName= " + mPre_thread.getName());
        mPre_thread.start();

        //根据setPoint传入的点绘制矩形框
        mAuto_thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // Polls in a loop until surfaceDestroyed clears autoDrawPointFlag or destoryThread
                // interrupts it.
                while (autoDrawPointFlag && !Thread.currentThread().isInterrupted()) {
                    // The unlocked check only skips the lock while nothing is pending; the draw
                    // and the reset happen under the lock.
                    if (leftUpPoint.x!=0){
                        synchronized (CustomSurfaceView.class){
                            doDraw(leftUpPoint,rightDownPoint);
                            // Zeroing x makes each setPoint call produce one frame instead of a
                            // redraw on every pass.
                            leftUpPoint.x = 0;
                        }
                    }
                }
            }
        });
        Log.e(TAG, "surfaceCreated: mAuto_threadname="+ mAuto_thread.getName() );
       mAuto_thread.start();

    }
    //绘制在线程中通过SurfaceHolder完成，这里只打印日志
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.e(TAG, "onDraw: jinru onDraw" );
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    //在surface销毁时，我们停止线程的循环
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Both loops exit at their next flag check, and both threads are waited for, so none draws
        // after the surface is gone or runs beside the next pair.
        running = false;
        autoDrawPointFlag = false;
        try {
            mPre_thread.join();
            mAuto_thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "surfaceDestroyed: running==" + running);
    }
    /**
     * Interrupts the thread only when its state is RUNNABLE, so a thread in BLOCKED state (waiting
     * for the lock) is left alone. Both loops check isInterrupted, so an interrupted loop ends at
     * its next check. The sleeps run on the calling thread and only give time for the state logs.
     */
    public void destoryThread(Thread thread){

        try{
            if (thread!=null && thread.getState() == Thread.State.RUNNABLE){
                try {
                    thread.interrupt();
                    Thread.sleep(2);
                    Log.e(TAG, "destoryThread: interrupted= " +thread.isInterrupted());
                    Log.e(TAG, "destoryThread: " + thread.getState());
                    if (thread.isInterrupted()){
                        Thread.sleep(1);
                        Log.e(TAG, "destoryThread: " +thread.getState());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    class MyRunnable implements Runnable {

        @Override
        public void run() {
            while (running && !Thread.currentThread().isInterrupted()) {
                // The frame start time, used below to hold each pass to a minimum length.
                long start = System.currentTimeMillis();

                // The move preview is drawn before the final box, so when both flags are set in
                // one pass the final box is what stays on screen.
                if (mMoveDrawFlag) {
                    synchronized (CustomSurfaceView.class) {
                        doDrawMove();
                        mMoveDrawFlag = false;
                    }
                }
                //画图操作
                if (mStartDrawFlag) {
                    synchronized (CustomSurfaceView.class) {
                        doDraw2();
                        mStartDrawFlag = false;
                    }

                }
                /**
                 * 这个方法是获取时间差以控制帧数，比如16是60帧画面，30是30帧画面
                 */
                int timeSlice = (int) (System.currentTimeMillis() - start);
                // Each pass lasts at least 61 ms, which allows about 16 repaints per second at
                // most; if drawing took 10 ms, the loop yields for roughly 51 ms more.
                while (timeSlice <= 60) {//毫秒
                    timeSlice = (int) (System.currentTimeMillis() - start);
                    Thread.yield();
                }
            }
        }
    }

    /**
     * 自行传点进行绘制
     */
    public void setPoint(Point leftUpPoint, Point rightDownPoint) {
        // Coordinates are copied, so the caller may reuse its Point objects. The auto thread draws
        // and resets them under the same lock, so it never sees half a box.
        synchronized (CustomSurfaceView.class) {
            this.leftUpPoint.x = leftUpPoint.x;
            this.leftUpPoint.y = leftUpPoint.y;
            this.rightDownPoint.x = rightDownPoint.x;
            this.rightDownPoint.y = rightDownPoint.y;
        }
    }

    /**
     * Wipes the whole surface and then draws the four edges, so any dragged box on screen
     * disappears. The edges come from the coordinates alone, so swapped corners still give the
     * same rectangle.
     */
    private  void doDraw(Point leftUpPoint,Point rightDownPoint){
        Paint paint = new Paint();
        paint.setStrokeWidth(8);
        paint.setAntiAlias(true);//消除锯齿
        paint.setColor(Color.GREEN);
        //设置线条画图
        paint.setStyle(Paint.Style.STROKE);
        // lockCanvas gives null when the surface is not ready; the caller still zeroes
        // leftUpPoint.x, so that box is dropped.
        Canvas canvas = mSurfaceHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        //绘制一个透明的的canvas
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);

        // SRC makes the green strokes replace the pixels instead of blending with them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Top edge, then the right, left and bottom edges.
        canvas.drawLine(leftUpPoint.x,leftUpPoint.y,rightDownPoint.x,leftUpPoint.y,paint);
        canvas.drawLine(rightDownPoint.x,leftUpPoint.y,rightDownPoint.x,rightDownPoint.y,paint);
        canvas.drawLine(leftUpPoint.x,leftUpPoint.y,leftUpPoint.x,rightDownPoint.y,paint);
        canvas.drawLine(leftUpPoint.x,rightDownPoint.y,rightDownPoint.x,rightDownPoint.y,paint);

        mSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Paints the final box from the lift. mCanvas is shared with doDrawMove, and both run only
     * under the class lock.
     */
    private void doDraw2() {
        mCanvas = mSurfaceHolder.lockCanvas();
        if (mCanvas == null) {
            return;
        }
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mCanvas.drawPath(mPath, mPaint);
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }

    /**
     * Paints the live preview of the drag, replacing whatever the surface showed before.
     */
    private void doDrawMove() {
        mCanvas = mSurfaceHolder.lockCanvas();
        if (mCanvas == null) {
            return;
        }
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        mCanvas.drawPath(mMovePath, mPaint);
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The action is not masked, so a second finger's pointer-down or pointer-up matches no
        // case and is ignored.
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isDownFlag = true;
                mDownPoint.y = (int)motionEvent.getY();
                mDownPoint.x = (int)motionEvent.getX();

                mTempPoint.x = mDownPoint.x;
                mTempPoint.y = mDownPoint.y;

                // The render thread draws the paths under the same lock.
                synchronized (CustomSurfaceView.class) {
                    // A press sets no draw flag, so the previous box stays on screen until the
                    // first move.
                    mPath.reset();
                    mPath.moveTo(mDownPoint.x, mDownPoint.y);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                mMovePoint.x = (int) motionEvent.getX();
                mMovePoint.y = (int) motionEvent.getY();


                synchronized (CustomSurfaceView.class) {
                    mMovePath.reset();
                    // Down (100,100) and move (200,150) give the path (100,150) to (100,100) to
                    // (200,100) to (200,150), closed back to the start: a rectangle with the press
                    // and the finger as opposite corners.
                    mMovePath.moveTo(mDownPoint.x, mMovePoint.y);
                    mMovePath.lineTo(mDownPoint.x, mDownPoint.y);
                    mMovePath.lineTo(mMovePoint.x, mDownPoint.y);
                    mMovePath.lineTo(mMovePoint.x, mMovePoint.y);
                    mMovePath.close();
                }


                // The flag is raised only after the path is complete and the lock is released.
                mMoveDrawFlag = true;
                break;

            case MotionEvent.ACTION_UP:
                isUpFlag = true;
                mUpPoint.x = (int) motionEvent.getX();
                mUpPoint.y = (int) motionEvent.getY();

                //画矩形框：在 MovePoint的基础上加上lineTo，即可在抬起的oUpPoint上固定画出
                synchronized (CustomSurfaceView.class) {
                    // Same rectangle as the move preview, with the lift point as the opposite
                    // corner.
                    mPath.reset();
                    mPath.moveTo(mDownPoint.x, mDownPoint.y);
                    mPath.lineTo(mUpPoint.x, mDownPoint.y);
                    mPath.lineTo(mUpPoint.x, mUpPoint.y);
                    mPath.lineTo(mDownPoint.x, mUpPoint.y);
                    mPath.close();
                }

                mStartDrawFlag = true;
                //接口回调获取两个点的坐标
                if (pointAcquire!=null){
                    // The listener runs on the UI thread and receives this view's own Point
                    // objects, which the next touch overwrites.
                    pointAcquire.getPoint(mDownPoint,mUpPoint);
                }

                break;
        }

        // Consuming every event keeps the move and lift events arriving after the press.
        return true;
    }
    private void unInitPoint(){
        mDownPoint.x = 0;
        mDownPoint.y = 0;
        mUpPoint.x = 0;
        mUpPoint.y = 0;
    }

    public interface PointAcquireListener{
        void getPoint(Point downPoint,Point upPoint);
    }
    private PointAcquireListener pointAcquire;
    public void setPointAcquire(PointAcquireListener pointAcquire){
        this.pointAcquire=pointAcquire;
    }
}
