/*
 * Runs the compass and accelerometer calibration screens. Each button opens a dialog and streams a
 * 21-byte control packet over UDP every 30 ms: first a neutral command, then, half a second later,
 * the matching adjust command. Incoming UDP packets reach mHandler, which after
 * dealUdpMessageStatus calls checkStatus to read Constant.Magnetic and Constant.gyroscope, move
 * the dialog text forward and stop the stream. The UDP tool is bound to mHandler only when the
 * local "ACTION_CALIBRATION_ACTIVITY" broadcast arrives, while the socket service is told to start
 * adjusting in initData and to stop in onDestroy. Every call to sendCommd in this class is
 * preceded by stopSendCommand, so one repeating task runs at a time.
 */
package com.app.funsnap.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.R;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.bean.FlyDataBean;
import com.app.funsnap.network.SocketService;
import com.app.funsnap.utils.TcpMessageTool;
import com.app.funsnap.utils.UdpMessageTool;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CalibrationActivity extends BaseActivity implements View.OnClickListener {
    private Button mBtn_magnetic;
    private Button mBtn_accelerometer;
    private AlertDialog mAlertDialog;
    private Button mMagnetic_btn;
    private ImageView mMagnetic_iv;
    private TextView mMagnetic_tv;
    private TextView mMagnetic_description_tv;
    private ImageView mIv_arrow_back;
    /**
     * Cleared on each compass start and set when status 2 is seen, so a later status 0 means the
     * second step finished.
     */
    boolean isStepTwo;
    private final static String TAG = CalibrationActivity.class.getName();
    private Timer mTimer;
    /**
     * ORed into every command word; the low bits carry the calibration request and bit 0x100 the
     * speed gear.
     */
    private static final int CMD_FLYCTL = 0x0010;// 飞控值控制命令 client 端 ->
    private static final int MSG_CMD_ACCELEROMETER_ADJUST = 2;
    private static final int MSG_CMD_COMPASS_ADJUST = 1;
    private static final int MSG_CMD_SPEED_GEAR = 0x100;//速度档位
    /**
     * Private message codes handled by mHandler next to UdpMessageTool's codes, so their values
     * must stay distinct from those.
     */
    private static final int COMPASSADJUSTIMEOUT = 11;
    private static final int ACCADJUSTIMEOUT = 10;

    private FlyDataBean mFlyDataBean = new FlyDataBean();
    /**
     * Packet sequence byte, kept in 0..255 by createCommand.
     */
    private int mSerialNum;
    private boolean mIsClockFlag;
    /**
     * One 21-byte buffer is allocated once and overwritten for every packet.
     */
    private byte[] mFlyData;
    private AlertDialog mAccelerometerDialog;
    private TextView accelerometer_tv;
    private Button accelerometer_btn;
    /**
     * Set once the accelerometer reports status 1, so that a following status 0 is shown as
     * complete and not as a fresh start.
     */
    private boolean mAccelerometerFlag;
    private SocketService mSocketService;
    public static final String CMD_ACK_FLYCTL_ADJUST_START = "CMD_ACK_FLYCTL_ADJUST_START";
    public static final String CMD_ACK_FLYCTL_ADJUST_STOP = "CMD_ACK_FLYCTL_ADJUST_STOP";
    /**
     * Last accepted tap times, used to ignore taps on the same button within 800 ms.
     */
    private long mLastMagneticMillis;
    private long mLastAccMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView or the window feature request has no effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_calibration);
        initView();
        initListener();
        initData();
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // NET_UDP_RECEIVE_MESSAGE_SUCCESS carries the received bytes in obj, and each one
            // refreshes both calibration dialogs.
            switch (msg.what) {
                case UdpMessageTool.NET_UDP_RECEIVE_MESSAGE_SUCCESS:
                    byte[] recvData = (byte[]) msg.obj;
                    dealUdpMessageStatus(recvData);
                    checkStatus();
                    break;
                case UdpMessageTool.NET_UDP_INIT_ERROR:
                    Log.e(TAG, "handleMessage: Udp 初始化错误");
                    break;
                // Fires 500 ms after the compass tap: the neutral stream is replaced by the
                // compass adjust command (1).
                case COMPASSADJUSTIMEOUT:
                    stopSendCommand();
                    sendCommd(MSG_CMD_COMPASS_ADJUST);

                    break;
                case ACCADJUSTIMEOUT:
                    stopSendCommand();
                    sendCommd(MSG_CMD_ACCELEROMETER_ADJUST);
                    break;
            }
        }
    };

    private void checkStatus() {
        Log.e(TAG, "checkStatus:Magnetic=" + Constant.Magnetic);
        // isStepTwo is set only at step two, so the 0 seen before calibration starts is not shown
        // as complete.
        if (Constant.Magnetic == 0 && isStepTwo) {
            mMagnetic_btn.setEnabled(true);
            mMagnetic_tv.setText(getString(R.string.complete));
            mMagnetic_btn.setText(getString(R.string.complete));
        }
        // Status 1 halts the stream so the adjust command is not repeated while the user performs
        // step one.
        if (Constant.Magnetic == 1) {
            if (mMagnetic_tv != null) {
                mMagnetic_tv.setText(getString(R.string.one_step));
                mMagnetic_btn.setText(getString(R.string.one_step_txt));
            }
            stopSendCommand();
        }
        if (Constant.Magnetic == 2) {
            isStepTwo = true;
            if (mMagnetic_tv != null)
                mMagnetic_tv.setText(getString(R.string.two_step));
            if (mMagnetic_description_tv != null)
                mMagnetic_description_tv.setText(getString(R.string.two_step_description));
            if (mMagnetic_iv != null)
                mMagnetic_iv.setImageResource(R.mipmap.chuizhi);
            if (mMagnetic_btn != null)
                mMagnetic_btn.setText(getString(R.string.two_step_txt));
        }
        // Status 0 is the idle text unless mAccelerometerFlag shows status 1 was already seen, in
        // which case it is reported as done.
        if (Constant.gyroscope == 0) {
            if (accelerometer_tv != null)
                accelerometer_tv.setText(getString(R.string.accelerometer_calibration));
            if (mAccelerometerFlag) {
                accelerometer_btn.setEnabled(true);
                accelerometer_tv.setText(getString(R.string.accelerometer_calibration_complete));
                accelerometer_btn.setText(getString(R.string.complete));
            }
        }
        // Status 1 stops sending and marks the calibration as under way; the flag is only set if
        // the dialog views exist.
        if (Constant.gyroscope == 1) {
            stopSendCommand();
            if (accelerometer_tv != null) {
                accelerometer_tv.setText(getString(R.string.accelerometer_calibration_completeing));
                mAccelerometerFlag = true;
            }
        }
    }

    private void initListener() {
        mBtn_magnetic.setOnClickListener(this);
        mBtn_accelerometer.setOnClickListener(this);
        mIv_arrow_back.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CALIBRATION_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Binding the UDP tool waits for this broadcast, so until it arrives no status reaches
     * mHandler.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CALIBRATION_ACTIVITY".equals(intent.getAction())) {
                initUdpMessageTool();
            }
        }
    };


    /**
     * Tells the socket service to enter adjust mode as soon as the screen is created; onDestroy
     * sends the matching stop.
     */
    private void initData() {
        mSocketService = SocketService.getInstance();
        mSocketService.setContext(CalibrationActivity.this);
        mSocketService.sendMsg("CMD_FLYCTL_ADJUST_START", false);
    }


    /**
     * The null check only recreates the bean if it was cleared, because the field is already
     * initialized at declaration.
     */
    private void initUdpMessageTool() {
        UdpMessageTool.getInstance().init(mHandler);
        if (mFlyDataBean == null) {
            mFlyDataBean = new FlyDataBean();
        }
    }

    private void initView() {
        mBtn_magnetic = (Button) findViewById(R.id.act_calibration_btn_magnetic);
        mBtn_accelerometer = (Button) findViewById(R.id.act_calibration_btn_accelerometer);
        mIv_arrow_back = (ImageView) findViewById(R.id.act_calibration_iv_arrow_back);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_calibration_iv_arrow_back:
                finish();
                break;
            case R.id.act_calibration_btn_magnetic:
                long millis = System.currentTimeMillis();
                // Example: taps at t=1000 and t=1500 differ by 500 ms, so the second returns early
                // without sending or opening a dialog.
                if (millis - mLastMagneticMillis < 800) {
                    return;
                }
                mLastMagneticMillis = millis;
                stopSendCommand();
                // Sends the neutral command (0) first, and the delayed message below swaps it for
                // the compass adjust command.
                sendCommd(0);
                isStepTwo = false;
                mHandler.sendEmptyMessageDelayed(COMPASSADJUSTIMEOUT, 500);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = View.inflate(this, R.layout.magnetic_process, null);
                mMagnetic_tv = (TextView) view.findViewById(R.id.layout_magnetic_tv);
                mMagnetic_description_tv = (TextView) view.findViewById(R.id.layout_magnetic_tv_description);
                mMagnetic_iv = (ImageView) view.findViewById(R.id.layout_calibration_pop_iv_magnetic);
                mMagnetic_btn = (Button) view.findViewById(R.id.layout_magnetic_btn);
                builder.setView(view);
                mAlertDialog = builder.create();
                mMagnetic_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button closes the dialog only once checkStatus has set its text to
                        // the complete string, then falls back to the neutral stream.
                        if (mMagnetic_btn.getText().equals(getString(R.string.complete))) {
                            mAlertDialog.dismiss();
                            stopSendCommand();
                            sendCommd(0);
                            isStepTwo = false;
                        }
                    }
                });
                if (!mAlertDialog.isShowing()) {
                    mAlertDialog.show();
                }
                mAlertDialog.setCanceledOnTouchOutside(false);
                break;
            case R.id.act_calibration_btn_accelerometer:

                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - mLastAccMillis < 800) {
                    return;
                }
                mLastAccMillis = currentTimeMillis;
                stopSendCommand();
                // Same sequence as the compass button: neutral command now, accelerometer adjust
                // command (2) after 500 ms via ACCADJUSTIMEOUT.
                sendCommd(0);
                mAccelerometerFlag = false;

                mHandler.sendEmptyMessageDelayed(ACCADJUSTIMEOUT, 500);
                AlertDialog.Builder accelerometerBuild = new AlertDialog.Builder(this);
                View AccelerometerView = View.inflate(this, R.layout.accelerometer_process, null);
                accelerometer_tv = (TextView) AccelerometerView.findViewById(R.id.layout_accelerometer_tv);
                accelerometer_btn = (Button) AccelerometerView.findViewById(R.id.layout_accelerometer_btn);
                accelerometerBuild.setView(AccelerometerView);
                mAccelerometerDialog = accelerometerBuild.create();
                accelerometer_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes only after checkStatus has shown completion, and clears the flag
                        // so the next run starts from the idle state.
                        if (accelerometer_btn.getText().equals(getString(R.string.complete))) {
                            mAccelerometerDialog.dismiss();
                            mAccelerometerFlag = false;
                            stopSendCommand();
                            sendCommd(0);
                        }
                    }
                });
                if (!mAccelerometerDialog.isShowing()) {
                    mAccelerometerDialog.show();
                }
                break;
        }
    }


    /**
     * 发送命令
     * A cancelled timer's last run may overlap the next timer's first, and both fill mFlyData.
     */
    private synchronized void createCommand(int cmd) {
        // Wraps after 255: 255 becomes 256, which exceeds 0xff and resets to 0, so the sequence
        // runs 1..255, 0, 1.
        mSerialNum++;
        if (mSerialNum > 0xff) {
            mSerialNum = 0;
        }
        mFlyDataBean.header = 'U';
        mFlyDataBean.serialNum = (char) mSerialNum;
        mFlyDataBean.mData = new FlyDataBean.Data();
        mFlyDataBean.mData.cmd = 0;
        // Example: compass adjust (1) with hight_low_gear 0 gives 0x0011; with the gear set it
        // gives 0x0111. The neutral command gives 0x0010.
        mFlyDataBean.mData.cmd |= cmd;
        if (Constant.hight_low_gear == 0) {
            mFlyDataBean.mData.cmd |= CMD_FLYCTL;
        } else {
            mFlyDataBean.mData.cmd |= (CMD_FLYCTL | MSG_CMD_SPEED_GEAR);
        }
        // The four stick channels are held at their midpoint value 0x80, so only the command word
        // changes between packets.
        mFlyDataBean.mData.buf[0] = 0x80;
        mFlyDataBean.mData.buf[1] = 0x80;
        mFlyDataBean.mData.buf[2] = 0x80;
        mFlyDataBean.mData.buf[3] = 0x80;
        mFlyDataBean.tail = 0xaa;
        Log.e(TAG, "createCommand: " + mFlyDataBean.mData.cmd);
        // The command short is split into two bytes; value2SendBytes swaps their order when
        // placing them in the packet.
        byte[] data = value2SendBytes(TcpMessageTool.short2Byte((short) mFlyDataBean.mData.cmd));
        try {
            StringBuilder sb = new StringBuilder();
            // Without an open socket the packet is only logged as missing and nothing is sent, but
            // the sequence number has still advanced.
            if (UdpMessageTool.getInstance().socket != null) {
                if (data != null) {
                    UdpMessageTool.getInstance().send(data);
                }
            } else {
                Log.e(TAG, "createCommand: socket 为空");
            }
            for (int i = 0; i < data.length; i++) {
                String hex = Integer.toHexString(data[i] & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
                sb.append(" ");
            }
        } catch (IOException e) {
            Log.e(TAG, "createCommand: TcpMessageTool send error====" + e);
            e.printStackTrace();
        }
    }

    /**
     * Layout: 0 header, 1 sequence, 2-3 command, 4-7 channels, 8-18 never written and so left at
     * zero, 19 checksum, 20 tail.
     */
    private byte[] value2SendBytes(byte[] cmdBytes) {

        if (mFlyData == null) {
            mFlyData = new byte[21];
        }
        mFlyData[0] = (byte) mFlyDataBean.header;
        mFlyData[1] = (byte) mFlyDataBean.serialNum;
        mFlyData[2] = cmdBytes[1];
        mFlyData[3] = cmdBytes[0];
        mFlyData[4] = (byte) mFlyDataBean.mData.buf[0];
        mFlyData[5] = (byte) mFlyDataBean.mData.buf[1];
        mFlyData[6] = (byte) mFlyDataBean.mData.buf[2];
        mFlyData[7] = (byte) mFlyDataBean.mData.buf[3];
        // XOR of bytes 1 through 18; the header is excluded. Because bytes 8-18 stay zero, the
        // checksum equals the XOR of bytes 1-7.
        byte checksum = mFlyData[1];
        for (int i = 2; i < mFlyData.length - 2; i++) {
            checksum ^= mFlyData[i];
        }
        mFlyData[mFlyData.length - 2] = (byte) (checksum & 0xff);
        mFlyData[mFlyData.length - 1] = (byte) mFlyDataBean.tail;
        return mFlyData;
    }

    /**
     * 每30毫秒重复发送一次命令
     */
    public void sendCommd(final int cmd) {
        Log.e(TAG, "sendCommd: aaaa");
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // Runs right away and then every 30 ms on the timer thread, and skips each tick until
        // UdpMessageTool reports the connection complete.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (UdpMessageTool.isConnectComplete)
                    createCommand(cmd);

            }
        }, 0, 30);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A tap's pending switch to the adjust command would start the repeat again after this.
        mHandler.removeCallbacksAndMessages(null);
        stopSendCommand();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        UdpMessageTool.getInstance().close();
        mSocketService.sendMsg("CMD_FLYCTL_ADJUST_STOP", false);
    }

    /**
     * A cancelled Timer cannot take new tasks, so the field is nulled and sendCommd creates a
     * fresh one next time.
     */
    private void stopSendCommand() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
