/*
 * Runs the live flight screen: it plays the aircraft's camera stream, shows telemetry and
 * warnings, and turns sticks, buttons and switches into control frames and text commands. Status
 * packets reach recHandler, pass through dealUdpMessageStatus and updateUIValue, and queue
 * warnings that a 2-second timer shows one at a time. The first UDP status packet starts a 30 ms
 * timer whose createCommand packs stick positions, function bits and tracker offsets into a
 * 21-byte frame. Text commands go out through SocketService, and replies come back as local
 * broadcasts that reach delRecMsg. Follow and gesture modes run on worker threads that post
 * results to mHandler, sharing state through static volatile fields.
 */
package com.app.funsnap.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.app.funsnap.R;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.adapter.ListAdapter;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.bean.FlyDataBean;
import com.app.funsnap.bean.StringBean;
import com.app.funsnap.bean.StringListBean;
import com.app.funsnap.network.SocketService;
import com.app.funsnap.utils.AutoUtils;
import com.app.funsnap.utils.DialogUtils;
import com.app.funsnap.utils.FileUtils;
import com.app.funsnap.utils.MyPreferenceManager;
import com.app.funsnap.utils.NetUtils;
import com.app.funsnap.utils.SharePreferenceUtils;
import com.app.funsnap.utils.SoundPoolHelper;
import com.app.funsnap.utils.TcpMessageTool;
import com.app.funsnap.utils.UdpMessageTool;
import com.app.funsnap.utils.Utility;
import com.app.funsnap.utils.WF_AVObj;
import com.app.funsnap.view.CustomSurfaceView;
import com.app.funsnap.view.LeftRockerCopy;
import com.app.funsnap.view.ListPopWindown;
import com.app.funsnap.view.MyFrameLayout;
import com.app.funsnap.view.RightRockerCopy;
import com.app.funsnap.view.WFImageView;
import com.app.funsnap.view.WFRender;
import com.app.funsnap.view.WFSurfaceView;
import com.app.opencvcompile.AlgPatternsBean;
import com.app.opencvcompile.CaffeMobile;
import com.app.opencvcompile.PointBean;
import com.bumptech.glide.Glide;
import com.sunflower.tracking.AlgTk;
import com.sunflower.tracking.AlgTkParm;
import com.wifi.IDataFromDevice;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.PriorityBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the click, long-click, touch, sensor and switch listeners for its own views, and
 * IDataFromDevice for the stream player, so each callback picks its action by view id or message
 * type.
 */
public class MasterVideoPlayerActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, IDataFromDevice, View.OnTouchListener, SensorEventListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Reply prefixes matched with startsWith in delRecMsg; a reply may carry a payload after the
     * prefix, such as SD sizes or the recording time, so these must stay exact prefixes of the
     * reply text.
     */
    public static final String CMD_SDCARD_EXIST = "CMD_GET_ACK_SDCARD_STATUS_EXIST";

    public static final String CMD_SDCARD_LOSS = "CMD_GET_ACK_SDCARD_STATUS_LOSS";
    public static final String CMD_ACK_FLYCTL_CODE_COMPLETE = "CMD_GET_ACK_FLYCTL_CODE_COMPLETE";
    public static final String CMD_ACK_FLYCTL_CODE_INCOMPLETE = "CMD_GET_ACK_FLYCTL_CODE_INCOMPLETE";

    /**
     * More reply prefixes for stream start and stop, recording and photos; delRecMsg tests them in
     * a fixed else-if order, so a prefix that began with another listed one would be caught by
     * whichever is tested first.
     */
    public static final String CMD_ACK_START_TS_LIVE = "CMD_ACK_START_TS_LIVE";
    public static final String CMD_RECORD_IDLE = "CMD_ACK_GET_Control_Recording_IDLE";
    public static final String CMD_RECORD_BUSY = "CMD_ACK_GET_Control_Recording_BUSY";
    public static final String CMD_ACK_Control_Recording_On_SUCESS = "CMD_ACK_Control_Recording_On_SUCESS";
    public static final String CMD_ACK_Control_Recording_On_FULL = "CMD_ACK_Control_Recording_On_FULL";
    public static final String CMD_ACK_Control_Recording_On_NO_SDCARD = "CMD_ACK_Control_Recording_On_NO_SDCARD";
    public static final String CMD_ACK_Control_Recording_On_FAIL = "CMD_ACK_Control_Recording_On_FAIL";
    public static final String CMD_ACK_Control_Recording_Off_SUCESS = "CMD_ACK_Control_Recording_Off_SUCESS";
    public static final String CMD_ACK_Control_Recording_Off_FAIL = "CMD_ACK_Control_Recording_Off_FAIL";
    public static final String CMD_TAKEPHOTO_SUCCESS = "CMD_GET_ACK_TAKE_PHOTO_SUCCESS";
    public static final String CMD_TAKEPHOTO_FAIL = "CMD_GET_ACK_TAKE_PHOTO_FAIL";
    public static final String CMD_ACK_STOP_TS_LIVE = "CMD_ACK_STOP_TS_LIVE";
    public static final String CMD_TAKE_PHOTO_BUSYING = "CMD_GET_ACK_TAKE_PHOTO_BUSYING";
    public static final String CMD_ACK_LIVE_CLIENT_NUM = "LIVE_CLIENT_NUM";
    public static final String CMD_ACK_FLYCTL_UDP_START = "CMD_ACK_FLYCTL_UDP_START";
    public static final String CMD_ACK_FLYCTL_UDP_STOP = "CMD_ACK_FLYCTL_UDP_STOP";

    private CustomSurfaceView mCustomSurfaceView;
    private MyFrameLayout mMyFrameLayout;
    private View popwindownStartLayout, popwindownOneKeyReturnLayout, mContentView_popWindown_smartmode, mContentView_popWindown_flightsetted, mContentView_geofence;
    /**
     * Stream player created in initAV; connect8888 may tear it down and build a new one. Worker
     * threads reach it only through copyFrame, which looks up its video thread under the lock on
     * WF_AVObj.class.
     */
    private WF_AVObj m_objAV;
    /**
     * Value of WF_AVObj.mCount at the previous FRAMENUMTEST tick; ticks come every 500 ms, so the
     * difference times two is frames per second.
     */
    private long mLastCount;
    private WFImageView mWfImageView;
    private WFSurfaceView mWfSurfaceView;
    private WFRender mWfRender;
    private long mFps;
    // 是否正在录像
    private static volatile boolean mIsRecording;
    private ListView mGeofence_lv;
    private static final String TAG = "Master";
    /**
     * Evaluated once when the class is initialised, so a later change to Constant.Ip does not
     * reach it; initAV and connect8888 connect to it.
     */
    public static final String ADDRESS = "sf://" + Constant.Ip + ":54188";
    private TextView mTv_50, mTv_showException, mTv_battery, mTv_smartMode, mTv_flightSetted, mTv_geofenceValue;
    private Button mBtn_return_no, mBtn_return_yes, mBtn_popWinSure, mBtn_popWinCancel, mBtn_popWinOneKeyReturnSure, mBtn_popWinOneKeyReturnCancel,
            mGeofence_btn_sure, mGeofence_btn_cancel;
    private TextView mTv_height, mTv_speed, mTv_startMessage, mTv_gpsStar;
    private LeftRockerCopy mControl_left;
    private int surroundCount;
    private int spiralCount;
    private LinearLayout mLl_towering, mLl_growing, mLl_surround, mLl_geofence;
    private RightRockerCopy mControl_right;
    private TextView mTv_distance, mTv_OneKeyReturnMessage, mTv_30, mTv_40, mTv_60, mTv_150, mTv_speed_gear, mTv_sdcard, mTv_towering, mTv_growing, mTv_spiral, mTv_surround;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Filled by the right stick's size callback: mEffective is the stick width minus twice the
     * knob radius, the travel range that createCommand scales into 0 to 255.
     */
    private float mViewWidth, mViewHeight, mEffective, mRockerR;
    private ImageView mIv_back, mIv_camera, mIv_video, mIv_thumbnail, mIv_flystart, mIv_oneKeyReturn, mRecord_point, mIv_scemeTop, mIv_scemeDown, mIv_remoteControl, mIv_functionRunning, mIv_second;
    private AutoLinearLayout mRl_shdMessage, mAutoLl_flyControl, mLl_recordFlag, mAll_top_secondClickArea;
    private AutoRelativeLayout mAutoRl_topMessagelayoutBottom;
    private Timer mUpdateExceptionText;
    private TextView mRecord_text;
    private ProgressBar mCamera_progressBar;
    private boolean m_bRecvDeviceData = false;
    private boolean m_bMJpegVideo = false;
    private PopupWindow mPopupWindow, mOneKeyReturnPopupWindow, mPopupWindowSmartMode, mPopupWindowFlight, mPopupWindowGeofence;
    /**
     * mIsUpLongClick and mIsDownLongClick mark a long press on the mount buttons, so the release
     * sends the long-release state and the click that follows the release is swallowed.
     */
    private boolean mIsDownLongClick, mIsUpLongClick, mIsLongClick, mIsObjAV_Destory, mIsObjAV_DisConnect, mIsUp2interval;
    /**
     * mLastTakePhotoTime holds the time of the last photo press and mDif_l the gap in milliseconds
     * since the press before it.
     */
    private long mDif_l, mLastTakePhotoTime, mLastMillis;
    /**
     * mSerialNum numbers control frames from 0 to 255 and then wraps; mReConnectCount caps TCP
     * re-init attempts; mSd_statusCount spaces out SD warnings.
     */
    private int mSerialNum = 0, mReConnectCount = 0, mShowCount = 0, mSd_statusCount;
    /**
     * Read on the timer thread by createCommand and value2SendBytes while switches and replies
     * change them on the main thread, hence volatile.
     */
    private static volatile boolean mFollowCmdFlag, mUltra_sw_flag, mIsAmericanHandleFlag = true;
    /**
     * True selects the high speed gear: createCommand adds MSG_CMD_SPEED_GEAR to every frame while
     * it is set.
     */
    public static volatile boolean mSpeedGearFlag;
    /**
     * Hold flags set for 2 seconds after the user changes the gear or waterproof switch or takes a
     * photo; while a hold is set, updateUIValue does not overwrite that switch from device status.
     */
    private boolean mIsSpeedGearFlag, mIsFrgyuckFlag, mIsTakeingPhotograph, mFollowStateUpdateFlag;
    private AlertDialog mLowPowerAlertDialog;
    private static Timer mTimer;
    /**
     * The 21-byte frame buffer; value2SendBytes rewrites it in place on each call, so one frame
     * must be sent before the next is built.
     */
    private byte[] mFlyData;
    /**
     * Copied into frame bytes 15 and 16 of each control frame.
     */
    private static volatile byte mGesture_x, mGesture_y;
    /**
     * Static frame model shared with later instances; createCommand gives it a new Data object per
     * frame but keeps the header, serial and tail fields on the bean.
     */
    private static volatile FlyDataBean mFlyDataBean;
    private boolean mIsOpen, isShowSHD, mIsSdcardExist;
    /**
     * Scratch values for switchPoint2LeftUpPoint; mTempWidth and mTempHight also feed the
     * minimum-size check in executeFollow.
     */
    private float mFreeSdcardPrecent, mX0, mY0, mX1, mY1, mTempX, mTempY, mTempWidth, mTempHight;
    private int mLastRemoteControlStatus = 1, mFirstSend, mFirstReceive;
    /**
     * Tracker corrections written by the follow thread and read by the timer thread; they go into
     * frame bytes 9 to 14 and are zeroed whenever a frame has no valid result.
     */
    private static volatile short mDetaX, mDetaY, mDetaZ;
    private CaffeMobile _cm;
    /**
     * Result holder reused by every pass of the gesture loop and handed to mHandler as a message
     * object.
     */
    private static AlgPatternsBean mAlgPatternsBean;
    /**
     * Loop condition of the follow thread: sendTraceClose clears it, and the thread then leaves
     * its loop and releases the tracker.
     */
    private boolean startFollow;
    private IntentFilter mWifiConnectFilter;
    private WifiStateBroadcase mWifiStateBroadcase;
    private WifiManager mWifiManager;
    private SensorManager mSensorManager;
    /**
     * mFly_status_hop_count becomes 1 once an airborne status is seen; the next on-ground status
     * turns it into mFlyStatusHopFlag, which blocks the take-off dialog for 5 seconds.
     */
    private int mFly_status_hop_count;
    private boolean mFlyStatusHopFlag;
    // 录像计时器
    private SecondTimer secondTimer;
    private String url;

    // 飞控功能位
    private static volatile int h_trace, g_surround, f_spiral, e_away, d_towering, c_stop, b_start, a_return;
    /**
     * True from a successful AlgTk_init until sendTraceClose; while it is true, executeFollow does
     * not initialise the tracker again.
     */
    private boolean isInitSucess;
    private Thread mOpenCvThread, mFollowThread;
    private boolean mOpencvMode;
    /**
     * Message codes for mHandler posted by the stream callbacks; they sit far above the other
     * codes in that switch, and all of them must stay distinct.
     */
    public static final int WHAT_UPDATE_STREAM_INFO = 0x04000001;
    public static final int WHAT_MJPEG_ARRIVED = 0x04000003;
    public static final int WHAT_GET_AV_IP_MSG = 0x04000004;
    public static final int WHAT_WIFI_FAILE = 0x04000005;
    public static final int WHAT_WIFI_SUCCESS = 0x04000006;
    /**
     * Stick positions in view pixels, written on the main thread by the stick listeners and read
     * by createCommand on the timer thread; they stay at Integer.MAX_VALUE until the size callback
     * puts both sticks at the centre.
     */
    public static volatile float rightX = Integer.MAX_VALUE, rightY = Integer.MAX_VALUE, leftX = Integer.MAX_VALUE, leftY = Integer.MAX_VALUE;
    private ListPopWindown mListPopWindownGeofence;
    /**
     * Lets the low-power sound play at most once per 3 seconds: cleared when it plays, set again
     * by LOWPOWERAUDIO.
     */
    private boolean lowPowerAudioFlag = true;
    /**
     * Corners of the box the user drew on the overlay, in screen pixels, as reported by
     * CustomSurfaceView.
     */
    private Point mLeftUpPoint, mRightDownPoint;
    /**
     * Message codes for mHandler; the ones named TimeOut are posted 2 seconds after a user action
     * and end the matching hold flag.
     */
    private static final int MSG_REOCD_FINISH = 0;
    private static final int TIMEISUP = 0x00000067;
    private static final int THUMBAIL_COMPILE = 0x00000068;
    private static final int FRAMENUMTEST = 0x00000069;
    /**
     * Bit masks in the frame's command word: 0x10 marks a control frame, 0x20 following, 0x100
     * high gear and 0x200 the ultrasonic bit; the CLEAR values are 16-bit complements, so x &
     * 0xFFDF drops 0x20.
     */
    private static final int CMD_FOLLOW_CLEAR = 0x0000FFDF;
    private static final int CMD_FLYCTL = 0x00000010;
    private static final int CMD_FOLLOW = 0x00000020;
    private static final int MSG_CMD_SPEED_GEAR = 0x00000100;
    private static final int MSG_CMD_UlTRASONIC_SWITCH = 0x00000200;
    private static final int MSG_CMD_UlTRASONIC_SWITCH_CLEAR = 0x0000FDFF;
    private static final int LEVEL_CONDITION_TIMEOUT = 0x70;
    private static final int mKeyToReturnTimeOut = 0x6C;
    private static final int mKeyToReturnStopTimeOut = 0x6D;
    private static final int mSpeedGearTimeOut = 0x6E;
    private static final int mSFrgyuckTimeOut = 0x71;
    private static final int TakeingPhotographTimeOut = 0x6F;
    private static final int STARTTIMEOUT = 0x72;
    private static final int GET_VIDEO_RECORDING = 0x73;
    private static final int UPDATEFOLLOW = 0x74;
    private static final int UPDATE_UI = 1105;
    private static final int UPDATE_EXCEPTION_TEXT = 1106;
    private static final int mToweringTimeOut = 1107;
    private static final int mAwayimeOut = 1108;
    private static final int mSprialTimeOut = 1109;
    private static final int mSurroundTimeOut = 1110;
    private static final int LOWPOWERAUDIO = 1111;
    /**
     * Per-function counters: the RecordingCount fields count status updates with the function
     * running, so only the first disables the smart-mode button, and the Count fields set to 1
     * record that the running icon is shown, so the function's end hides it once.
     */
    private int mGrowingRecordingCount;
    private int mSurroundRecordingCount;
    private int mToweringRecordingCount;
    private int keyToRetrunCount;
    private boolean mGrowingFlag;
    private int mGrowingCount;
    private boolean mSpiralFlag;
    private int mSpiralRecordingCount;
    private boolean mSurroundFlag;
    private int mSurroundCount;
    private int followCount;
    private static final int TRACKLOST = 0x75;
    /**
     * Selected target as x, y, width and height in the 1280x720 video frame, set by
     * switchPoint2LeftUpPoint.
     */
    private int[] switchedPoint;
    private static final int UPDATEFOLLOW_STATE = 0x76;
    private static final int MSG_REFRESH_RECT = 0x77;
    private static final int MSG_GESTURE_PHOTO = 0x79;
    private static final int MSG_GESTURE = 0x78;
    private static final int FLY_STATUS_HOP = 0x7A;
    /**
     * Counts status updates at or below 30 % battery; every tenth one queues a low-power warning.
     */
    private int enterIntoCount;
    /**
     * Set to 1 while the device reports a return in progress, so the first status without it
     * clears a_return and queues the completed message once.
     */
    private int mKeyToReturnCount;
    /**
     * Level calibration reminder: the first flagged update on the ground schedules
     * LEVEL_CONDITION_TIMEOUT 10 seconds later, which queues the message and resets this to 0.
     */
    private int levelCoditionCount;
    /**
     * Counts on-ground updates asking for compass calibration; every twentieth queues the
     * reminder.
     */
    private int mMagneticConditionCount;
    private int progressTimer;
    private int toweringCount;
    private int growingCount;
    private int speedGearCount;
    /**
     * True for 2 seconds after the take-off or land confirmation, so updateUIValue does not zero
     * b_start and c_stop before the frames have carried them.
     */
    private boolean isStartFlag;
    private long mLastTimeTemp;
    private long temp, nTimerCode, timerTemp;
    private long mTemp;
    private boolean isAVInitFlag;
    private static final int ULTRASONIC_TIMEOUT = 1112;
    /**
     * SSID captured when the stream starts; connect8888 events from another network are ignored
     * while it is set.
     */
    public static String mSsid;
    private SocketService mSocketService = null;
    private Switch mFollow_switch, mGesture_switch;
    private Switch mSw_flight_fragyuck, mSw_flight_gear, mSw_flight_gravitymodel, mSw_flight_american_handle, mSw_flight_ultraSw;
    /**
     * Chosen geofence option in tens of metres: 3, 4, 5, 6 or 15, and 0 while nothing is chosen.
     */
    private int mGeofence_position;
    private ListAdapter mStringArrayAdapter;
    private ArrayList<StringListBean> mStringsList;
    private SoundPoolHelper mSoundPoolHelper;
    private int mSpiralCount;
    private int mToweringCount;
    /**
     * Counts low-battery updates; the return dialog opens only when it first reaches 1, and it is
     * not reset here, so the dialog shows at most once per screen instance.
     */
    private int mEnterReturnTipsCount;
    private Boolean mToweringFlag = false;
    private MediaPlayer mMediaPlayer;

    /**
     * Values placed into CMD_Control_Motor commands: direction 1 up and 2 down; state 1 short
     * press, 2 long press begun, 3 long press released.
     */
    private int mDirecTop = 1, mDirecBotton = 2;
    private int mShortPress = 1, mLongPress = 2, mLongRealse = 3;

    /**
     * Builds the screen in order: views first, then listeners that use them, then the data
     * channels and stream player, then the popups, which size themselves from Constant.WIDTH and
     * HEIGHT.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AutoUtils scales from a 1920x1080 design, which has to be set before the layout
        // inflates.
        AutoUtils.setSize(this, false, 1920, 1080);
        setContentView(R.layout.activity_master_video_player);
        MyApplication.getInstance().addActivity(this);
        initView();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Coordinate conversions and popup sizes scale by these values, so they are read from the
        // display when no earlier screen set them.
        if (Constant.WIDTH == 0 || Constant.HEIGHT == 0) {
            getDisplayMetric();
        }
        // The receiver skips its first broadcast after registration; later ones handle Wi-Fi loss
        // and return.
        mWifiStateBroadcase = new WifiStateBroadcase();
        mWifiConnectFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiStateBroadcase, mWifiConnectFilter);
        initListener();
        initData();
        initAV();
        // The function bits are static and may hold values from an earlier instance, so they are
        // zeroed before the first frame; h_trace is left as it is.
        clearFunctionStatus();
        initPopWindownStart();
        initPopWindownOneKeyReturn();
        initPopwindowFragyuck();
        initPopWindownSmartMode();
        initPopwindownGeofence();
        // 将手势识别模型拷贝到私有目录
        if (!FileUtils.isFileExist(getFilesDir() + "/MobileNetSSD.prototxt")) {
            FileUtils.moveAssetsToFilesDir(this, "MobileNetSSD.prototxt");
        }
        if (!FileUtils.isFileExist(getFilesDir() + "/MobileNetSSD_45000.caffemodel")) {
            FileUtils.moveAssetsToFilesDir(this, "MobileNetSSD_45000.caffemodel");
        }
    }

    /**
     * The stored Japan key picks the stick layout, and a checked switch means Japan layout, so
     * americanHandle true leaves it unchecked. setChecked calls onCheckedChanged only when the
     * state changes, and that branch stores the key and swaps the stick images. Called on each
     * resume so a change made on another screen takes effect.
     */
    private void initAmericanHandleState() {
        if (SharePreferenceUtils.getBoolean(this, Constant.japanKey)) {
            Constant.americanHandle = false;
        } else {
            Constant.americanHandle = true;
        }
        mIsAmericanHandleFlag = Constant.americanHandle;
        if (Constant.americanHandle) {
            if (mSw_flight_american_handle != null) mSw_flight_american_handle.setChecked(false);
        } else {
            if (mSw_flight_american_handle != null) mSw_flight_american_handle.setChecked(true);
        }
    }

    /**
     * Zeroes each function bit except h_trace, which the follow switch and status sync manage.
     */
    private void clearFunctionStatus() {
        a_return = 0;
        b_start = 0;
        c_stop = 0;
        d_towering = 0;
        e_away = 0;
        f_spiral = 0;
        g_surround = 0;
    }


    /**
     * Gate for updateUIValue on TCP status packets; starts true, and UPDATE_UI sets it true again.
     */
    private boolean waitingTimeUI = true;

    /**
     * Starts the status and command channels: UDP status packets arrive on recHandler,
     * SocketService carries text commands, and the stream start request goes last, after the reply
     * receiver is registered.
     */
    private void initData() {
        UdpMessageTool.getInstance().init(recHandler);
        Log.e(TAG, "initData: " + mSocketService);
        // SocketService is a shared instance; it is fetched only if this screen has none and given
        // this context for its broadcasts.
        if (mSocketService == null) {
            mSocketService = SocketService.getInstance();
            mSocketService.setContext(this);
        }
        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_VIDEO_PLAYER_ACTIVITY");
        intentFilter.addAction("ACTION_SETTING_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
        // The frame model is static, so a bean left by an earlier instance is reused.
        if (mFlyDataBean == null) {
            mFlyDataBean = new FlyDataBean();
        }
        // After 3 seconds TIMEISUP asks for the flight-control code state, syncs the clock if
        // needed and asks for SD status.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    mHandler.sendEmptyMessage(TIMEISUP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Daemon timer, cancelled in onDestroy; timerTask belongs to this instance and is
        // scheduled once here, as a TimerTask can only be scheduled once.
        if (mUpdateExceptionText == null) {
            mUpdateExceptionText = new Timer(true);
        }
        // 每2秒刷新一次异常提示
        mUpdateExceptionText.schedule(timerTask, 0, 2000);
        // Recording and SD state are polled 3 seconds after start, then every 5 seconds by the
        // handler rescheduling itself.
        mHandler.sendEmptyMessageDelayed(GET_VIDEO_RECORDING, 3000);
        mSocketService.sendMsg("CMD_RTP_TS_TRANS_START", true);
    }

    /**
     * Finds the views once; the renderer is created a single time and bound to the surface view,
     * and mHandler later shows either the surface view or the image view depending on the stream
     * type.
     */
    private void initView() {
        mWfSurfaceView = this.findViewById(R.id.act_master_wfSurfaceView);
        mWfImageView = this.findViewById(R.id.act_master_wfImageView);// 当前显示面板 底图
        mWfImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (mWfRender == null){
            mWfRender = new WFRender(mWfSurfaceView);
        }
        mWfSurfaceView.setRenderer(mWfRender);
        mMyFrameLayout = this.findViewById(R.id.act_master_myFrameLayout);// 识别目标
        mCustomSurfaceView = this.findViewById(R.id.act_master_customSurfaceView);
        mIv_back = this.findViewById(R.id.act_master_iv_back);
        mIv_scemeTop = this.findViewById(R.id.act_master_iv_scemeTop);
        mIv_scemeDown = this.findViewById(R.id.act_master_iv_scemeDown);
        mRl_shdMessage = this.findViewById(R.id.act_master_rl_SHDMessage);
        mTv_height = this.findViewById(R.id.act_master_tv_height);
        mTv_distance = this.findViewById(R.id.act_master_tv_distance);
        mTv_speed = this.findViewById(R.id.act_master_tv_speed);
        mTv_battery = this.findViewById(R.id.act_master_tv_battery);
        mTv_sdcard = this.findViewById(R.id.act_master_tv_sdcard);
        mTv_gpsStar = this.findViewById(R.id.act_master_tv_gpsStar);
        mTv_showException = this.findViewById(R.id.act_master_tv_showexception);// 异常,跟随,返航
        mAutoRl_topMessagelayoutBottom = this.findViewById(R.id.act_master_topMessageLayoutBottom);
        mControl_left = this.findViewById(R.id.act_master_leftRockerCopy);
        mControl_right = this.findViewById(R.id.act_master_rightRockerCopy);
        mTv_speed_gear = this.findViewById(R.id.act_master_tv_speed_gear);// 速度档位
        mTv_towering = this.findViewById(R.id.act_master_tv_towering);
        mTv_growing = this.findViewById(R.id.act_master_tv_growing);
        mTv_spiral = this.findViewById(R.id.act_master_tv_spiral);
        mTv_surround = this.findViewById(R.id.act_master_tv_surround);
        mCamera_progressBar = this.findViewById(R.id.act_master_camera_progressBar);// 进度条
        mIv_camera = this.findViewById(R.id.act_master_iv_camera);
        mIv_video = this.findViewById(R.id.act_master_iv_video);
        mIv_thumbnail = this.findViewById(R.id.act_master_iv_thumbnail);// 相册
        mLl_recordFlag = this.findViewById(R.id.act_master_ll_record_flag);
        mRecord_point = this.findViewById(R.id.act_master_iv_record_point);
        mRecord_text = this.findViewById(R.id.act_master_tv_record_text);
        mAutoLl_flyControl = this.findViewById(R.id.act_master_flyContrlLayout);
        mIv_flystart = this.findViewById(R.id.act_master_iv_flystart);
        mIv_oneKeyReturn = this.findViewById(R.id.act_master_iv_onekeyreturn);
        mTv_smartMode = this.findViewById(R.id.act_master_tv_smart_mode);
        mTv_flightSetted = this.findViewById(R.id.act_master_tv_flight_setted);
        mIv_remoteControl = this.findViewById(R.id.act_master_iv_remote_control);
        mIv_functionRunning = this.findViewById(R.id.act_master_iv_function_running);// 智能功能执行时，显示对应的图标
        mIv_second = this.findViewById(R.id.act_master_iv_second);
        mAll_top_secondClickArea = this.findViewById(R.id.act_master_all_top);
    }

    /**
     * Wires the views to this activity's listeners and the sticks to the shared position fields;
     * the EventBus registration at the end is undone in onDestroy.
     */
    private void initListener() {
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mIv_back.setOnClickListener(this);
        mIv_scemeTop.setOnClickListener(this);
        mIv_scemeTop.setOnLongClickListener(this);
        mIv_scemeDown.setOnClickListener(this);
        mIv_scemeDown.setOnLongClickListener(this);
        mIv_scemeTop.setOnTouchListener(this);
        mIv_scemeDown.setOnTouchListener(this);
        mIv_second.setOnClickListener(this);
        mAll_top_secondClickArea.setOnClickListener(this);
        mIv_oneKeyReturn.setOnClickListener(this);
        mTv_towering.setOnClickListener(this);
        mTv_growing.setOnClickListener(this);
        mTv_spiral.setOnClickListener(this);
        mTv_surround.setOnClickListener(this);
        mTv_speed_gear.setOnClickListener(this);
        mIv_camera.setOnClickListener(this);
        mIv_video.setOnClickListener(this);
        mIv_thumbnail.setOnClickListener(this);
        mTv_smartMode.setOnClickListener(this);
        mTv_flightSetted.setOnClickListener(this);
        mIv_flystart.setOnClickListener(this);
        // Example: width 400, height 400 and knob radius 50 give mEffective 300 and a centre of
        // 200 on both axes. The left stick's centre is taken from the right stick's size too.
        mControl_right.setOnWidthListener(new RightRockerCopy.IPostWidthVaule() {
            @Override
            public void getViewWidth(int width, int height, float rockerRadius) {
                mViewWidth = width;
                mViewHeight = height;
                mRockerR = rockerRadius;
                mEffective = mViewWidth - mRockerR * 2;
                rightX = leftX = mViewWidth / 2;
                rightY = leftY = mViewHeight / 2;// 初始化坐标点
                Log.e(TAG, "getViewWidth: mViewWidth=" + width + "getViewHeight=" + height + ",mRockerR=" + rockerRadius +
                        ",mEffective=" + mEffective + ",rightX=" + rightX + "rihthY=" + rightY);
            }
        });
        mControl_right.setFlag(true);
        // Stick callbacks only store positions; createCommand turns them into bytes on its own 30
        // ms clock.
        mControl_right.setListener(new RightRockerCopy.IPointPost() {
            @Override
            public void post(float x, float y) {
                rightX = x;
                rightY = y;
            }
        });
        mControl_left.setFlag(true);
        mControl_left.setListener(new LeftRockerCopy.IPointPost() {
            @Override
            public void post(float x, float y) {
                leftX = x;
                leftY = y;
            }
        });
        // Each finished box on the overlay starts a follow attempt through sendTracePoint.
        mCustomSurfaceView.setPointAcquire(new CustomSurfaceView.PointAcquireListener() {

            @Override
            public void getPoint(Point leftUpPoint, Point rightDownPoint) {
                mLeftUpPoint = leftUpPoint;
                mRightDownPoint = rightDownPoint;
                Log.e(TAG, "onclick getPoint: mLeftUpPoint.x=" + mLeftUpPoint.x + "mLeftUpPoint.y" + mLeftUpPoint.y + "mRightDownPoint.x" + mRightDownPoint.x + "mRightDownPoint.y" + mRightDownPoint.y);
                sendTracePoint();
            }
        });
        EventBus.getDefault().register(this);
    }

    // 发送跟随坐标
    private void sendTracePoint() {
        // Starts following only when the overlay reports both a press and a release, a complete
        // drag; a null corner or one with x 0 counts as no target. Both flags are cleared at the
        // end, so each attempt needs a new drag.
        Log.e(TAG, "onClick : CustomSurfaceView.width=" + mCustomSurfaceView.getWidth() + "CustomSurfaceView.hight=" + mCustomSurfaceView.getHeight());
        if (mCustomSurfaceView.getVisibility() != View.VISIBLE)
            mCustomSurfaceView.setVisibility(View.VISIBLE);
        Log.e(TAG, "onClick: mCustomSurfaceView.isDownFlag=" + mCustomSurfaceView.isDownFlag + "mCustomSurfaceView.isUpFlag=" + mCustomSurfaceView.isUpFlag);
        if (mLeftUpPoint == null || mLeftUpPoint.x == 0) {
            Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.no_select_target), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mCustomSurfaceView.isDownFlag || !mCustomSurfaceView.isUpFlag) {
            Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.no_select_target), Toast.LENGTH_SHORT).show();
        }
        // The count only decides that the time of the first attempt is logged once.
        mFirstSend++;
        if (mFirstSend == 1) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String firstSend = format.format(new Date());
            Log.e(TAG, "onClick: firstSend= " + firstSend);
        }

        if (mCustomSurfaceView.isDownFlag && mCustomSurfaceView.isUpFlag) {
            // 屏幕坐标换算为视频坐标后开始跟随
            switchedPoint = switchPoint2LeftUpPoint(mLeftUpPoint.x, mLeftUpPoint.y, mRightDownPoint.x, mRightDownPoint.y);
            executeFollow();
        }
        mCustomSurfaceView.isDownFlag = false;
        mCustomSurfaceView.isUpFlag = false;
    }

    /**
     * Starts the tracker on the selected box and a worker thread that feeds it frames. It depends
     * on switchPoint2LeftUpPoint having just filled switchedPoint and mTempWidth/mTempHight. The
     * worker releases the tracker with AlgTk_uninit on its own thread once startFollow goes false,
     * and a new follow waits for that before it initialises the tracker again.
     */
    private void executeFollow() {
        // Without the video thread there is no frame to seed the tracker, so nothing happens.
        if (m_objAV == null || m_objAV.getM_threadPlayVideo() == null) return;
        byte[] m_all_data = m_objAV.getM_threadPlayVideo().getOut_yuv420_2alg();
        int nRet = 0;
        // rect spans x, y to x plus width, y plus height, in video pixels.
        Rect rect = new Rect(switchedPoint[0], switchedPoint[1], switchedPoint[0] + switchedPoint[2], switchedPoint[1] + switchedPoint[3]); //原图像roi
        final int x1 = (switchedPoint[0] + switchedPoint[2]);
        final int y1 = (switchedPoint[1] + switchedPoint[3]);
        Log.e(TAG, "onClick: X0=" + switchedPoint[0] + "Y0=" + switchedPoint[1] + "x1=" + x1 + "y1=" + y1);
        // Rejects empty boxes and boxes under 10 video pixels on either side, so a tap without a
        // drag does not reach the tracker.
        if (switchedPoint[0] == x1 || switchedPoint[1] == y1 || switchedPoint[1] == switchedPoint[1] + switchedPoint[3] || mTempHight < 10 || mTempWidth < 10) {
            Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.no_select_target), Toast.LENGTH_SHORT).show();
            return;
        }
        /**初始化传入目标*/
        final AlgTkParm algTkParm = new AlgTkParm();
        // While a tracker is running, nRet stays 0 and no second thread starts, so a new box has
        // no effect until the follow is closed.
        if (!isInitSucess) {
            try {
                // Waits on the main thread for the old follow thread to leave its loop and call
                // AlgTk_uninit before the tracker is initialised again.
                if (mFollowThread != null) mFollowThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 初始化跟随算法
            nRet = AlgTk.AlgTk_init(null, m_all_data, Constant.w, Constant.h, rect, true, false, false);
            Log.e(TAG, "executeFollow: nRet=" + nRet);
        }

        // AlgTk_init returns 1 on success; any other value leaves following off.
        if (nRet == 1) {
            isInitSucess = true;
            startFollow = true;
            // The worker reuses one 1382400-byte buffer, 1280 × 720 × 1.5 for a YUV420 frame, and
            // copies the latest frame into it on each pass.
            mFollowThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 1280x720 的 YUV420 帧
                    byte[] frame = new byte[1382400];
                    while (startFollow) {
                        // copyFrame has already slept 100 ms when no frame is available, so the
                        // retry does not spin.
                        if (!copyFrame(frame)) {
                            continue;
                        }
                        /**实时调用算法******/
                        AlgTk.AlgTk_process(null, frame, algTkParm, true, false, false);
                        // Results are used only while the overlay is shown; sendTraceClose hides
                        // it as it ends the loop.
                        if (mCustomSurfaceView.getVisibility() == View.VISIBLE) {
                            // bValid 1 moves the box and posts new offsets; 0 zeroes them so
                            // frames carry no correction.
                            if (algTkParm.bValid == 1) {
                                dealReceivePoint(algTkParm.pRtOut);
                                mDetaX = algTkParm.detaX;
                                mDetaY = algTkParm.detaY;
                                mDetaZ = algTkParm.detaZ;
                                Log.e(TAG, "run: algTkParm.detaX=" + mDetaX + "detaY=" + mDetaY + "algTkParm.detaZ" + mDetaZ);
                                mHandler.sendEmptyMessage(UPDATEFOLLOW);
                            } else if (algTkParm.bValid == 0) {
                                // 本帧无有效结果
                                clearTraceValue();
                            }
                            // State 2 means the target is lost: the follow bit is dropped here at
                            // once, and TRACKLOST makes the main thread run sendTraceClose, which
                            // ends this loop.
                            if (algTkParm.state == 2) {
                                // 跟丢
                                h_trace = 0;
                                mFollowCmdFlag = false;
                                clearTraceValue();
                                mHandler.sendEmptyMessage(TRACKLOST);
                            }
                        }
                    }
                    // 关闭实时跟随
                    AlgTk.AlgTk_uninit(true);
                }
            });
            mFollowThread.start();
        }

    }

    /**
     * Scales screen corners to the 1280x720 frame in integer arithmetic and orders them, so the
     * drag may go in either direction. Example on 1920x1080: (960,540) and (480,270) give
     * (640,360) and (320,180), so the result is [320,180,320,180]. If a screen dimension is 0,
     * that axis keeps its previous values.
     */
    private int[] switchPoint2LeftUpPoint(int left_up_x, int left_up_y, int right_down_x, int right_down_y) {
        int[] range = new int[4];
        Log.e(TAG, "switchPoint2LeftUpPoint:width " + mCustomSurfaceView.getWidth() + "high=" + mCustomSurfaceView.getHeight());
        if (Constant.WIDTH != 0) {
            mX0 = left_up_x * 1280 / Constant.WIDTH;
            mX1 = right_down_x * 1280 / Constant.WIDTH;
        }
        if (Constant.HEIGHT != 0) {
            mY0 = left_up_y * 720 / Constant.HEIGHT;
            mY1 = right_down_y * 720 / Constant.HEIGHT;
        }
        if (mX0 > mX1) {
            mTempX = mX1;
            mTempWidth = mX0 - mX1;
        } else {
            mTempX = mX0;
            mTempWidth = mX1 - mX0;
        }
        if (mY0 > mY1) {
            mTempY = mY1;
            mTempHight = mY0 - mY1;
        } else {
            mTempY = mY0;
            mTempHight = mY1 - mY0;
        }
        range[0] = (int) mTempX;
        range[1] = (int) mTempY;
        range[2] = (int) mTempWidth;
        range[3] = (int) mTempHight;
        return range;
    }

    /**
     * Copies the latest decoded frame into the given buffer for the follow and gesture loops.
     * Without a video thread (the player is disconnected on Wi-Fi loss) there is no new frame
     * until it is connected again: it waits a frame's time instead and returns false.
     */
    private boolean copyFrame(byte[] frame) {
        // The video thread is looked up and its buffer copied while holding the lock on
        // WF_AVObj.class; the copy takes frame.length bytes, so the source buffer must hold at
        // least that many.
        synchronized (WF_AVObj.class) {
            WF_AVObj.ThreadPlayVideo video = m_objAV == null ? null : m_objAV.getM_threadPlayVideo();
            if (video != null) {
                System.arraycopy(video.getOut_yuv420_2alg(), 0, frame, 0, frame.length);
                return true;
            }
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Zeroed offsets go out as no correction in the next control frames.
     */
    private void clearTraceValue() {
        mDetaX = 0;
        mDetaY = 0;
        mDetaZ = 0;
    }

    // 实时跟随返回的坐标
    private void dealReceivePoint(Rect rt) {
        // Maps a tracker box from the 1280x720 frame back to the screen and moves the overlay;
        // runs on the follow thread for each valid result. Example on 1920x1080:
        // (320,180)-(640,360) becomes (480,270)-(960,540).
        int left_up_x = rt.left;
        int left_up_y = rt.top;
        final int right_down_x = rt.right;
        final int right_down_y = rt.bottom;
        Log.e(TAG, "delRecMsg: split1[1]=" + left_up_x + "split2[1]=" + left_up_y + "split3[1]=" + right_down_x + "split4[1]=" + right_down_y);
        int x0 = left_up_x * Constant.WIDTH / 1280;
        int y0 = left_up_y * Constant.HEIGHT / 720;
        int w = (right_down_x - left_up_x) * Constant.WIDTH / 1280;
        int h = (right_down_y - left_up_y) * Constant.HEIGHT / 720;
        int x1 = x0 + w;
        int y1 = y0 + h;
        Log.e(TAG, "delRecMsg: x0=" + x0 + "y0=" + y0 + "x1=" + x1 + "y1=" + y1);
        Point mReceiveLeftUpPoint = new Point(x0, y0);
        Point mReceiveRightDownPoint = new Point(x1, y1);
        mFirstReceive++;
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String firstReceive = format1.format(new Date());
        Log.e(TAG, " onclick dealReceivePoint:count= " + mFirstReceive + " mFirstReceive=" + firstReceive);
        mCustomSurfaceView.setPoint(mReceiveLeftUpPoint, mReceiveRightDownPoint);
    }


    /**
     * Stores the screen size in Constant for every screen that converts coordinates or sizes
     * popups.
     */
    public void getDisplayMetric() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        int height = metric.heightPixels; // 屏幕高度（像素）
        Constant.WIDTH = width;
        Constant.HEIGHT = height;
        Log.e(TAG, "getDisplayMetric: width=" + width + "height=" + height);
    }

    // 显示速度、高度、距离
    public void showSHDMessage(String speed, String height, String distance) {
        mTv_distance.setText(distance);// 距离
        mTv_height.setText(height);// 高度
        mTv_speed.setText(speed);// 空速
    }

    /**
     * mTimer is static, so only one sender exists at a time and a call while it runs does nothing.
     * Each tick runs createCommand on the Timer thread only while UDP reports a connection, so
     * frames pause without the timer stopping.
     */
    public void sendCommd() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (UdpMessageTool.isConnectComplete) {
                        createCommand();
                    }
                }
                // 每30ms发一次遥控器命令
            }, 0, 30);
        }
    }

    /**
     * Each resume asks again for recording and SD state and reapplies the stick layout and
     * language, which other screens may have changed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Constant.isResumeFlag = true;
        mSocketService.sendMsg("CMD_GET_Control_Recording", false);
        mSocketService.sendMsg("CMD_GET_SDCARD_STATUS", false);
        Log.e("aaa", "onResume: 图传连接");
        initAmericanHandleState();
        switchLanguage(MyPreferenceManager.getString("language", "auto"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Constant.isResumeFlag = false;
    }

    /**
     * The library is initialised before create; the listener and handler are attached before
     * connecting so the first stream callbacks reach them, and UDP transport is chosen before
     * connecting to ADDRESS.
     */
    private void initAV() {
        m_objAV = new WF_AVObj();
        WF_AVObj.API_Init();
        m_objAV.regStreamListener(this);
        m_objAV.setHandler(mHandler);// 更新底图
        Log.e(TAG, "oncreate: " + m_objAV.API_Create(mWfRender));
        m_objAV.API_SetProperty("rtsp_transport", "udp");
        Log.e("aaa", "initAV: 图传初始化");
        if (m_objAV != null)
            m_objAV.API_Connect(ADDRESS);
        isAVInitFlag = true;
    }

    /**
     * Tears down in reverse: renderer shaders, image view link, listener, any recording, the
     * connection, the player and finally the library.
     */
    private void destroyAV() {
        if (mWfRender != null) {
            mWfRender.destroyShaders();
        }
        mWfImageView.unregAVObj(m_objAV);
        m_objAV.unregStreamListener(this);
        m_objAV.API_RecordStop();
        m_objAV.API_Disconnect();
        m_objAV.API_Destroy();
        WF_AVObj.API_Uninit();
        Log.e("aaa", "destroyAV: 图传销毁");
        isAVInitFlag = false;
    }

    /**
     * Stops following and restores the manual controls. startFollow false ends the follow loop,
     * isInitSucess false allows a new AlgTk_init, and mFollowStateUpdateFlag holds status sync off
     * for 2 seconds so an older device follow state does not switch it back.
     */
    private void sendTraceClose() {
        h_trace = 0;
        mFollowCmdFlag = false;
        if (mAutoLl_flyControl.getVisibility() != View.VISIBLE)
            mAutoLl_flyControl.setVisibility(View.VISIBLE);
        if (mCustomSurfaceView.getVisibility() != View.GONE)
            mCustomSurfaceView.setVisibility(View.GONE);
        startFollow = false;
        isInitSucess = false;
        clearTraceValue();
        mFollowStateUpdateFlag = true;
        mGesture_switch.setEnabled(true);
        mHandler.sendEmptyMessageDelayed(UPDATEFOLLOW_STATE, 2000);
    }

    /**
     * One handler for every clickable view, chosen by id; popup and dialog buttons are routed here
     * too.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_master_iv_back:
                finish();
                break;
            case R.id.act_master_iv_scemeTop:
                // onLongClick returns false, so the long press is not consumed and a click follows
                // the release; this swallows that click, since the press and release were already
                // sent.
                if (mIsUpLongClick) {
                    mIsUpLongClick = false;
                    return;
                }
                mSocketService.sendMsg("CMD_Control_Motor|direc=" + mDirecTop + ",state=" + mShortPress, false);
                break;
            case R.id.act_master_iv_scemeDown:
                if (mIsDownLongClick) {
                    mIsDownLongClick = false;
                    Log.e(TAG, "onTouch: 下长按取消");
                    return;
                }
                mSocketService.sendMsg("CMD_Control_Motor|direc=" + mDirecBotton + ",state=" + mShortPress, false);
                break;
            case R.id.act_master_iv_flystart:
                if (mOneKeyReturnPopupWindow != null && mOneKeyReturnPopupWindow.isShowing())
                    mOneKeyReturnPopupWindow.dismiss();
                // Set for 5 seconds after landing by updateUIValue, blocking a new take-off
                // prompt.
                if (mFlyStatusHopFlag) {
                    Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.landing_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
                mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                Log.e(TAG, "onClick: Constant.fly_status==" + Constant.fly_status);
                // fly_status 0 and 1 mean on the ground, 2 airborne; opening the dialog clears the
                // pending bit so only the confirm button can set it.
                if (Constant.fly_status == 0 || Constant.fly_status == 1) {// 在地面
                    mTv_startMessage.setText(getString(R.string.start_ensure));
                    b_start = 0;
                } else if (Constant.fly_status == 2) {
                    mTv_startMessage.setText(getString(R.string.stop_ensure));
                    c_stop = 0;
                }
                if (Constant.fly_status == 0) {
                    b_start = 0;
                    c_stop = 0;
                }
                break;
            // The bits reach the aircraft only inside UDP frames, so confirming without that link
            // is refused.
            case R.id.act_master_popwin_btn_sure:
                // 图传未连接时不执行起飞降落
                if (!UdpMessageTool.isConnectComplete) {
                    Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
                    return;
                }
                // isStartFlag stops updateUIValue clearing the bit for 2 seconds, about 66 frames
                // at 30 ms.
                isStartFlag = true;
                Log.e(TAG, "onClick: Constant.fly_status==" + Constant.fly_status);
                if (Constant.fly_status == 0 || Constant.fly_status == 1) {
                    // The prompt text must match the current flight state; if the state changed
                    // while the dialog was open, no bit is set.
                    if (mTv_startMessage.getText().toString().equals(getString(R.string.start_ensure))) {
                        b_start = 1;
                        c_stop = 0;
                    }
                } else if (Constant.fly_status == 2) {
                    if (mTv_startMessage.getText().toString().equals(getString(R.string.stop_ensure))) {
                        b_start = 0;
                        c_stop = 1;
                    }
                }
                mHandler.sendEmptyMessageDelayed(STARTTIMEOUT, 2000);
                if (mPopupWindow != null) mPopupWindow.dismiss();
                break;
            case R.id.act_master_popwin_btn_cancel:
                if (mPopupWindow != null) mPopupWindow.dismiss();
                break;
            case R.id.act_master_iv_onekeyreturn:
                if (mPopupWindow != null && mPopupWindow.isShowing()) mPopupWindow.dismiss();
                // Return is offered only while airborne.
                if (Constant.fly_status != 2) break;
                mOneKeyReturnPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                if (Constant.fly_status == 2 && Constant.return_status == 1) {// 返航中
                    mTv_OneKeyReturnMessage.setText(getString(R.string.stop_onekeyreturn));
                } else if (Constant.fly_status == 2 && Constant.return_status == 0) {// 在空中，但没返航
                    a_return = 0;
                    mTv_OneKeyReturnMessage.setText(getString(R.string.start_onekeyreturn));
                } else if (Constant.fly_status == 0 || Constant.fly_status == 1) {// 在地上
                    a_return = 0;
                    mTv_OneKeyReturnMessage.setText(getString(R.string.unable_onekeyreturn));
                }
                break;
            case R.id.act_master_popwin_onekeyreturn_btn_sure:
                // The prompt text decides whether confirming starts or cancels the return.
                if (mTv_OneKeyReturnMessage.getText().equals(getString(R.string.start_onekeyreturn))) {
                    a_return = 1;
                } else if (mTv_OneKeyReturnMessage.getText().equals(getString(R.string.stop_onekeyreturn))) {
                    a_return = 0;
                }
                if (mOneKeyReturnPopupWindow != null) mOneKeyReturnPopupWindow.dismiss();
                break;
            case R.id.act_master_popwin_onekeyreturn_btn_cancel:
                if (mOneKeyReturnPopupWindow != null) mOneKeyReturnPopupWindow.dismiss();
                break;
            case R.id.act_master_iv_camera:
                // No photos while recording. The button stays disabled until
                // TakeingPhotographTimeOut 2 seconds later, and mIsTakeingPhotograph blocks the
                // record button until a photo reply or that timeout.
                if (mIsRecording) {
                    return;
                }
                long now = System.currentTimeMillis();
                mDif_l = now - mLastTakePhotoTime;
                mLastTakePhotoTime = now;
                mIv_camera.setAlpha(0.4f);
                mIv_camera.setEnabled(false);
                mIsTakeingPhotograph = true;
                mHandler.sendEmptyMessageDelayed(TakeingPhotographTimeOut, 2000);
                mSocketService.sendMsg("CMD_Control_Photograph", false);
                break;
            case R.id.act_master_iv_video:
                // The camera button is disabled here; the recording replies or the photo timeout
                // decide when it comes back.
                mIv_camera.setEnabled(false);
                mIv_camera.setAlpha(0.4f);
                if (mIsTakeingPhotograph) {
                    return;
                }
                if (mIsRecording) {
                    // mIsRecording picks the toggle direction; the flag itself changes only when
                    // the device replies.
                    mSocketService.sendMsg("CMD_Control_Recording:off", false);
                } else {
                    mSocketService.sendMsg("CMD_Control_Recording:on", false);
                }
                break;
            case R.id.act_master_iv_thumbnail:
                Intent localAlbum = new Intent(this, NewLocalActivity.class);
                startActivity(localAlbum);
                break;
            case R.id.act_master_tv_flight_setted:
                // Switches are set from device values before the user sees them; setChecked here
                // runs onCheckedChanged if the state differs.
                mPopupWindowFlight.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                // 显示档位状态
                if (Constant.hight_low_gear == 0) mSw_flight_gear.setChecked(false);
                else mSw_flight_gear.setChecked(true);
                // 显示防水模式状态
                if (Constant.frgyuck == 0) mSw_flight_fragyuck.setChecked(false);
                else mSw_flight_fragyuck.setChecked(true);
                Log.e(TAG, "onClick: " + Constant.GeofenceValue);
                if (mTv_geofenceValue != null)
                    mTv_geofenceValue.setText(Constant.GeofenceValue + "");
                break;
            case R.id.act_master_tv_towering:
                // Smart functions are refused below 30 % battery. The bit plus a 2-second hold
                // flag keeps updateUIValue from clearing the bit before the device reports the
                // function running.
                if (Constant.batteryPrecent < 30) {
                    DialogUtils.showPrompt(this, getString(R.string.towering_lower_power));
                    return;
                }
                mToweringFlag = true;
                d_towering = 1;
                mTv_towering.setTextColor(Color.parseColor("#ff0000"));
                mHandler.sendEmptyMessageDelayed(mToweringTimeOut, 2000);
                break;
            case R.id.act_master_tv_growing:
                if (Constant.batteryPrecent < 30) {
                    DialogUtils.showPrompt(this, getString(R.string.towering_lower_power));
                    return;
                }
                mGrowingFlag = true;
                e_away = 1;
                mTv_growing.setTextColor(Color.parseColor("#ff0000"));
                mHandler.sendEmptyMessageDelayed(mAwayimeOut, 2000);
                break;
            case R.id.act_master_tv_spiral:
                if (Constant.batteryPrecent < 30) {
                    DialogUtils.showPrompt(this, getString(R.string.towering_lower_power));
                    return;
                }
                // Only the hold flag and colour are set here; f_spiral is written by the gesture
                // switch.
                mSpiralFlag = true;
                mTv_spiral.setTextColor(Color.parseColor("#ff0000"));
                mHandler.sendEmptyMessageDelayed(mSprialTimeOut, 2000);
                break;
            case R.id.act_master_tv_surround:
                if (Constant.batteryPrecent < 30) {
                    DialogUtils.showPrompt(this, getString(R.string.towering_lower_power));
                    return;
                }
                mSurroundFlag = true;
                g_surround = 1;
                mTv_surround.setTextColor(Color.parseColor("#ff0000"));
                mHandler.sendEmptyMessageDelayed(mSurroundTimeOut, 2000);
                break;
            case R.id.act_master_tv_smart_mode:
                mPopupWindowSmartMode.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                if (mFollowCmdFlag) {
                    mFollow_switch.setChecked(true);
                } else {
                    mFollow_switch.setChecked(false);
                }
                break;
            case R.id.layout_popwin_smartmode_ll_towering:
                if (Constant.batteryPrecent < 30) {
                    DialogUtils.showPrompt(this, getString(R.string.towering_lower_power));
                } else {
                    mToweringFlag = true;
                    d_towering = 1;
                    mHandler.sendEmptyMessageDelayed(mToweringTimeOut, 2000);
                }
                mPopupWindowSmartMode.dismiss();
                break;
            case R.id.layout_popwin_smartmode_ll_growing:
                if (Constant.batteryPrecent < 30) {
                    DialogUtils.showPrompt(this, getString(R.string.towering_lower_power));
                } else {
                    mGrowingFlag = true;
                    e_away = 1;
                    mHandler.sendEmptyMessageDelayed(mAwayimeOut, 2000);
                }
                mPopupWindowSmartMode.dismiss();
                break;
            case R.id.layout_popwin_smartmode_ll_surround:
                if (Constant.batteryPrecent < 30) {
                    DialogUtils.showPrompt(this, getString(R.string.towering_lower_power));
                } else {
                    mSurroundFlag = true;
                    g_surround = 1;
                    mHandler.sendEmptyMessageDelayed(mSurroundTimeOut, 2000);
                }
                mPopupWindowSmartMode.dismiss();
                break;
            case R.id.layout_popwin_flight_ll:
                // The 150 m option is shown only for fly_version 0x47.
                if (Constant.fly_version == 0x47) mTv_150.setVisibility(View.VISIBLE);
                else mTv_150.setVisibility(View.GONE);
                mPopupWindowGeofence.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.layout_popwin_geofence_btn_cancel:
                mPopupWindowGeofence.dismiss();
                break;
            case R.id.layout_popwin_geofence_btn_sure:
                if (mGeofence_position == 0) {
                    Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.unselect), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Position times ten is the value sent: position 5 sends
                // "CMD_SET_FLYCTL_CMD|CMD_Geo_Fence:50;". The label is updated at once, without
                // waiting for a reply.
                int geofenceValue = mGeofence_position * 10;
                String cmdValue = geofenceValue + "";
                mSocketService.sendMsg("CMD_SET_FLYCTL_CMD|CMD_Geo_Fence:" + cmdValue + ";", false);
                mPopupWindowGeofence.dismiss();
                mTv_geofenceValue.setText(mGeofence_position * 10 + "");
                break;
            // Declining cancels the countdown so it cannot set a_return.
            case R.id.layout_lowpower_return_no:
                if (mLowPowerAlertDialog.isShowing()) {
                    mLowPowerAlertDialog.dismiss();
                    if (mCountDownTimer != null) mCountDownTimer.cancel();
                }
                break;
            case R.id.layout_lowpower_return_yes:
                if (mLowPowerAlertDialog.isShowing()) {
                    mLowPowerAlertDialog.dismiss();
                    // Accepting cancels the countdown and starts the return right away.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                        a_return = 1;
                    }
                }
                break;
            // Each option stores its position and highlights only itself.
            case R.id.layout_popwin_tv_30:
                mGeofence_position = 3;
                mTv_30.setBackgroundColor(Color.parseColor("#96979B"));
                mTv_40.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_50.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_60.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_150.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
            case R.id.layout_popwin_tv_40:
                mGeofence_position = 4;
                mTv_30.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_40.setBackgroundColor(Color.parseColor("#96979B"));
                mTv_50.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_60.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_150.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
            case R.id.layout_popwin_tv_50:
                mGeofence_position = 5;
                mTv_30.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_40.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_50.setBackgroundColor(Color.parseColor("#96979B"));
                mTv_60.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_150.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
            case R.id.layout_popwin_tv_60:
                mGeofence_position = 6;
                mTv_30.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_40.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_50.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_60.setBackgroundColor(Color.parseColor("#96979B"));
                mTv_150.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
            case R.id.layout_popwin_tv_150:
                mGeofence_position = 15;
                mTv_30.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_40.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_50.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_60.setBackgroundColor(Color.parseColor("#ffffff"));
                mTv_150.setBackgroundColor(Color.parseColor("#96979B"));
                break;
        }
    }

    /**
     * The content view and popup are built once; the listeners are set on each call.
     */
    private void initPopwindownGeofence() {
        if (mContentView_geofence == null)
            mContentView_geofence = LayoutInflater.from(this).inflate(R.layout.layout_popwin_geofence, null);
        initListView();
        mGeofence_btn_cancel = mContentView_geofence.findViewById(R.id.layout_popwin_geofence_btn_cancel);
        mGeofence_btn_sure = mContentView_geofence.findViewById(R.id.layout_popwin_geofence_btn_sure);
        if (mPopupWindowGeofence == null) {
            mPopupWindowGeofence = new PopupWindow(mContentView_geofence, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mPopupWindowGeofence.setOutsideTouchable(false);
            mPopupWindowGeofence.setFocusable(false);
        }
        mGeofence_btn_cancel.setOnClickListener(this);
        mGeofence_btn_sure.setOnClickListener(this);
        initListListener();
    }


    private void initListView() {
        mTv_30 = mContentView_geofence.findViewById(R.id.layout_popwin_tv_30);
        mTv_40 = mContentView_geofence.findViewById(R.id.layout_popwin_tv_40);
        mTv_50 = mContentView_geofence.findViewById(R.id.layout_popwin_tv_50);
        mTv_60 = mContentView_geofence.findViewById(R.id.layout_popwin_tv_60);
        mTv_150 = mContentView_geofence.findViewById(R.id.layout_popwin_tv_150);
    }

    private void initListListener() {
        mTv_30.setOnClickListener(this);
        mTv_40.setOnClickListener(this);
        mTv_50.setOnClickListener(this);
        mTv_60.setOnClickListener(this);
        mTv_150.setOnClickListener(this);
    }

    /**
     * Adds entries 30, 40, 50 and 60, appending to any list already present.
     */
    private void initListData() {
        if (mStringsList == null) mStringsList = new ArrayList<>();
        StringListBean mStringListBean;
        for (int i = 3; i < 7; i++) {
            mStringListBean = new StringListBean(i * 10 + "", false);
            mStringsList.add(mStringListBean);
        }
    }

    /**
     * Smart-mode popup sized to two fifths of the screen width and four fifths of its height;
     * outside touches close it and it does not take focus.
     */
    private void initPopWindownSmartMode() {
        if (mContentView_popWindown_smartmode == null)
            mContentView_popWindown_smartmode = LayoutInflater.from(this).inflate(R.layout.layout_popwin_smartmode, null);
        mFollow_switch = mContentView_popWindown_smartmode.findViewById(R.id.layout_popwin_smartmode_follow_switch);
        mGesture_switch = mContentView_popWindown_smartmode.findViewById(R.id.layout_popwin_smartmode_gesture_control_switch);
        mLl_towering = mContentView_popWindown_smartmode.findViewById(R.id.layout_popwin_smartmode_ll_towering);
        mLl_growing = mContentView_popWindown_smartmode.findViewById(R.id.layout_popwin_smartmode_ll_growing);
        mLl_surround = mContentView_popWindown_smartmode.findViewById(R.id.layout_popwin_smartmode_ll_surround);
        if (mPopupWindowSmartMode == null) {
            mPopupWindowSmartMode = new PopupWindow(mContentView_popWindown_smartmode, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mPopupWindowSmartMode.setWidth(Constant.WIDTH * 2 / 5);
            mPopupWindowSmartMode.setHeight(Constant.HEIGHT * 4 / 5);
            mPopupWindowSmartMode.setOutsideTouchable(true);
            mPopupWindowSmartMode.setFocusable(false);
        }
        mFollow_switch.setOnCheckedChangeListener(this);
        mGesture_switch.setOnCheckedChangeListener(this);
        mLl_towering.setOnClickListener(this);
        mLl_growing.setOnClickListener(this);
        mLl_surround.setOnClickListener(this);
    }

    /**
     * Flight settings popup; each switch reports through onCheckedChanged and the geofence row
     * through onClick.
     */
    public void initPopwindowFragyuck() {
        if (mContentView_popWindown_flightsetted == null)
            mContentView_popWindown_flightsetted = LayoutInflater.from(this).inflate(R.layout.layout_popwin_flightsetted, null);
        mSw_flight_fragyuck = mContentView_popWindown_flightsetted.findViewById(R.id.layout_popwin_flight_fragyuck_switch);
        mSw_flight_gear = mContentView_popWindown_flightsetted.findViewById(R.id.layout_popwin_flight_gear_switch);
        mSw_flight_gravitymodel = mContentView_popWindown_flightsetted.findViewById(R.id.layout_popwin_flight_gravitymodel_switch);
        mSw_flight_american_handle = mContentView_popWindown_flightsetted.findViewById(R.id.layout_popwin_flight_american_handle);
        mLl_geofence = mContentView_popWindown_flightsetted.findViewById(R.id.layout_popwin_flight_ll);
        mTv_geofenceValue = mContentView_popWindown_flightsetted.findViewById(R.id.layout_popwin_flight_gravitymodel_tv_geofenceValue);
        mSw_flight_ultraSw = mContentView_popWindown_flightsetted.findViewById(R.id.layout_popwin_flight_ultra_switch);
        if (mPopupWindowFlight == null) {
            mPopupWindowFlight = new PopupWindow(mContentView_popWindown_flightsetted, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mPopupWindowFlight.setWidth(Constant.WIDTH * 2 / 5);
            mPopupWindowFlight.setHeight(Constant.HEIGHT * 4 / 5);
            mPopupWindowFlight.setOutsideTouchable(true);
            mPopupWindowFlight.setFocusable(false);
        }
        mSw_flight_fragyuck.setOnCheckedChangeListener(this);
        mSw_flight_gear.setOnCheckedChangeListener(this);
        mSw_flight_gravitymodel.setOnCheckedChangeListener(this);
        mSw_flight_american_handle.setOnCheckedChangeListener(this);
        mSw_flight_ultraSw.setOnCheckedChangeListener(this);
        mLl_geofence.setOnClickListener(this);
    }

    /**
     * Take-off and landing confirmation; outside touches do not close it, so a button must be
     * pressed.
     */
    public void initPopWindownStart() {
        if (popwindownStartLayout == null)
            popwindownStartLayout = LayoutInflater.from(this).inflate(R.layout.layout_master_popwin_start, null);
        mTv_startMessage = popwindownStartLayout.findViewById(R.id.act_master_popwin_tv);
        mBtn_popWinSure = popwindownStartLayout.findViewById(R.id.act_master_popwin_btn_sure);
        mBtn_popWinCancel = popwindownStartLayout.findViewById(R.id.act_master_popwin_btn_cancel);
        mBtn_popWinSure.setOnClickListener(this);
        mBtn_popWinCancel.setOnClickListener(this);
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(popwindownStartLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setHeight(Constant.HEIGHT * 3 / 5);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setFocusable(false);
        }
    }

    /**
     * One-key return confirmation, built like the take-off popup.
     */
    public void initPopWindownOneKeyReturn() {
        if (popwindownOneKeyReturnLayout == null)
            popwindownOneKeyReturnLayout = LayoutInflater.from(this).inflate(R.layout.layout_master_popwin_onekeyreturn, null);
        mTv_OneKeyReturnMessage = popwindownOneKeyReturnLayout.findViewById(R.id.act_master_popwin_onekeyreturn_tv);
        mBtn_popWinOneKeyReturnSure = popwindownOneKeyReturnLayout.findViewById(R.id.act_master_popwin_onekeyreturn_btn_sure);
        mBtn_popWinOneKeyReturnCancel = popwindownOneKeyReturnLayout.findViewById(R.id.act_master_popwin_onekeyreturn_btn_cancel);
        mBtn_popWinOneKeyReturnSure.setOnClickListener(this);
        mBtn_popWinOneKeyReturnCancel.setOnClickListener(this);
        if (mOneKeyReturnPopupWindow == null) {
            mOneKeyReturnPopupWindow = new PopupWindow(popwindownOneKeyReturnLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mOneKeyReturnPopupWindow.setHeight(Constant.HEIGHT * 3 / 5);
            mOneKeyReturnPopupWindow.setOutsideTouchable(false);
            mOneKeyReturnPopupWindow.setFocusable(false);
        }
    }

    /**
     * Turns a function label into a red close button.
     */
    private void functionTextOpen(TextView view) {
        view.setBackground(getResources().getDrawable(R.drawable.red_btn_stroke_shape));
        view.setText(R.string.close);
        view.setTextColor(Color.parseColor("#e8411f"));
    }

    /**
     * Restores a function label's plain text and colour.
     */
    private void functionTextClose(TextView view, int textRes) {
        view.setBackground(null);
        view.setText(textRes);
        view.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Handles one text reply by prefix, on the main thread. A BUSY reply such as
     * "CMD_ACK_GET_Control_Recording_BUSY|RECORD_TIME=42|x" splits into three parts and starts the
     * clock at 42; a reply with another part count does nothing, and one with no number after the
     * key shows the parameter error.
     */
    private void delRecMsg(String msg) {
        if (msg.startsWith(CMD_RECORD_IDLE)) {
            mIsRecording = false;
            stopSecondTimer();
            Log.e("SocketService", "delRecMsg: IDLE ");
            mIv_camera.setEnabled(true);
            mIv_camera.setAlpha(1.0f);
            mIv_video.setImageResource(R.mipmap.recording_off);
        } else if (msg.startsWith(CMD_RECORD_BUSY)) {
            mIsRecording = true;
            String[] split = msg.split("\\|");
            if (split.length == 3 && split[1].contains("RECORD_TIME=")) {
                String[] split1 = split[1].split("RECORD_TIME=");
                Log.e(TAG, "delRecMsg:recordTime= " + split[1]);
                if (split1.length == 2) {
                    // startSecondTimer ignores the value while the clock already runs, so the
                    // 5-second polls do not reset it.
                    startSecondTimer(Integer.parseInt(split1[1]));
                    mIv_camera.setEnabled(false);
                    mIv_camera.setAlpha(0.4f);
                    mIv_video.setImageResource(R.mipmap.recording_on);
                } else {
                    Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.video_return_parameters_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (msg.startsWith(CMD_ACK_Control_Recording_On_SUCESS)) {
            mIsRecording = true;
            startSecondTimer(0);
            mIv_camera.setEnabled(false);
            mIv_camera.setAlpha(0.4f);
            mIv_video.setImageResource(R.mipmap.recording_on);
        } else if (msg.startsWith(CMD_ACK_Control_Recording_On_FAIL)) {
            showToast(getString(R.string.open_video_failure));
        } else if (msg.startsWith(CMD_ACK_Control_Recording_Off_SUCESS)) {
            mIsRecording = false;
            stopSecondTimer();
            mIv_camera.setEnabled(true);
            mIv_camera.setAlpha(1.0f);
            mIv_video.setImageResource(R.mipmap.recording_off);
        } else if (msg.startsWith(CMD_ACK_Control_Recording_Off_FAIL)) {
            showToast(getString(R.string.close_video_failure));
        } else if (msg.startsWith(CMD_SDCARD_EXIST)) {
            Log.e(TAG, "delRecMsg: CMD_SDCARD_EXIST");
            mIsSdcardExist = true;
            splitSdcard(msg);
        } else if (msg.startsWith(CMD_SDCARD_LOSS)) {
            mIsSdcardExist = false;
            mTv_sdcard.setText("N/A");
        } else if (msg.startsWith(CMD_ACK_FLYCTL_CODE_COMPLETE)) {
            Constant.fly_code_incomplete = 0;
        } else if (msg.startsWith(CMD_ACK_FLYCTL_CODE_INCOMPLETE)) {
            Constant.fly_code_incomplete = 1;
            // Incomplete flight-control code: the alert's OK button opens SettedActivity.
            DialogUtils.showAlert(this, null, "飞控程序不完整,去升级飞控", getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent goSettedActivity = new Intent(MasterVideoPlayerActivity.this, SettedActivity.class);
                    startActivity(goSettedActivity);
                }
            }, "", null);
        } else if (msg.startsWith(CMD_TAKEPHOTO_SUCCESS)) {
            mIsTakeingPhotograph = false;
            if (mCamera_progressBar != null && mCamera_progressBar.getVisibility() != View.GONE)
                mCamera_progressBar.setVisibility(View.GONE);
            Log.e(TAG, "delRecMsg: PHOTO " + msg);
            String[] pathsplit = msg.split("PHOTO_PATH:");
            url = "http://" + ConnectIP.IP + pathsplit[1];
            Log.e(TAG, "delRecMsg: url=" + url);
            Utility.playSound(this, R.raw.take_picture);
            Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.talke_photo_success), Toast.LENGTH_SHORT).show();
            Glide.with(this).load(url).placeholder(R.mipmap.ablumzhanwei).error(R.mipmap.ablumzhanwei).centerCrop().into(mIv_thumbnail);
        } else if (msg.startsWith(CMD_TAKEPHOTO_FAIL)) {
            mIsTakeingPhotograph = false;
            if (mCamera_progressBar != null && mCamera_progressBar.getVisibility() != View.GONE)
                mCamera_progressBar.setVisibility(View.GONE);
            Log.e(TAG, "delRecMsg: 拍照失败");
            Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.talke_photo_failed), Toast.LENGTH_SHORT).show();
        } else if (msg.startsWith(CMD_ACK_START_TS_LIVE)) {
            Log.e(TAG, "qqqq 视频流开启了");
            // Records the SSID for connect8888 checks and restarts the FRAMENUMTEST chain;
            // removing first keeps a single chain running.
            mSsid = mWifiManager.getConnectionInfo().getSSID();
            mHandler.removeMessages(FRAMENUMTEST);
            mHandler.sendEmptyMessage(FRAMENUMTEST);
            // 同步设备时间
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String curTime = timeFormat.format(System.currentTimeMillis());
            mSocketService.sendMsg("CMD_ARGSETTINGDateSet:" + curTime, false);
        } else if (msg.startsWith(CMD_ACK_STOP_TS_LIVE)) {

        } else if (msg.startsWith(CMD_TAKE_PHOTO_BUSYING)) {

        } else if (msg.startsWith(CMD_ACK_Control_Recording_On_FULL)) {
            Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.sd_full), Toast.LENGTH_SHORT).show();
        } else if (msg.startsWith(CMD_ACK_Control_Recording_On_NO_SDCARD)) {
            Toast.makeText(MasterVideoPlayerActivity.this, getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A running clock is kept as it is, so only the first of several start calls sets the start
     * value.
     */
    private void startSecondTimer(int recordTime) {
        if (secondTimer != null) return;
        if (mLl_recordFlag.getVisibility() != View.VISIBLE) {
            mLl_recordFlag.setVisibility(View.VISIBLE);
        }
        secondTimer = new SecondTimer(recordTime);
        secondTimer.start();
    }

    /**
     * Runs whether or not a clock exists and resets the dot, the text and the recording state
     * either way.
     */
    private void stopSecondTimer() {
        if (secondTimer != null) {
            secondTimer.cancel();
            secondTimer = null;
        }
        mLl_recordFlag.setVisibility(View.INVISIBLE);
        mRecord_text.setText("00:00");
        mIsRecording = false;
        mIv_video.setImageResource(R.mipmap.recording_off);
    }


    /**
     * Parses "TOTALSIZE:t,FREESIZE:f", optionally followed by ",CMD_GET_ACK_SDCARD_FULL", and
     * shows the free share beyond a 10 % reserve. Example: total 1000 and free 550 give (550 −
     * 100) / 900 × 100 = 50 %; free 80 is below the reserve and shows 0 %.
     */
    private void splitSdcard(String msg) {
        String[] splitSize = msg.split("TOTALSIZE:");
        String[] freeSize = splitSize[1].split(",FREESIZE:");
        Log.e(TAG, "delRecMsg: === " + freeSize[0]);
        Log.e(TAG, "delRecMsg: *** " + freeSize[1]);
        int totalSpace = Integer.parseInt(freeSize[0]);
        int leaveSpace;
        if (freeSize[1].contains("CMD_GET_ACK_SDCARD_FULL")) {
            int commaIndex = freeSize[1].indexOf(",");

            leaveSpace = Integer.parseInt(freeSize[1].substring(0, commaIndex));
        } else
            leaveSpace = Integer.parseInt(freeSize[1]);
        // 预留10%的空间不计入剩余容量
        double space = totalSpace * 0.1;
        if (leaveSpace < space) {
            mFreeSdcardPrecent = 0;
        } else {
            mFreeSdcardPrecent = ((float) leaveSpace - (float) space) / (float) (totalSpace * 0.9) * 100;
        }
        mTv_sdcard.setText((int) mFreeSdcardPrecent + "%");
    }

    /**
     * Called by the player off the main thread, so the view switch goes through mHandler.
     */
    @Override
    public void OnStreamInfo(int width, int height) {
        Log.e(TAG, "OnStreamInfo: nWidth=" + width + "nHeigh=" + height);
        mHandler.sendEmptyMessage(WHAT_UPDATE_STREAM_INFO);
    }

    /**
     * The first packet fixes the stream mode: type 8 means MJPEG and shows the image view, any
     * other type keeps the surface view. A type 1 packet carries an IPv4 address in bytes 4 to 7
     * and the port low byte first in bytes 8 and 9, so 0x90, 0x1F give 8080; the handler then
     * connects to that MJPEG URL.
     */
    @Override
    public void OnStream(int type, byte[] data, int length) {
        Log.e(TAG, "OnStream: " + type);
        if (!m_bRecvDeviceData) {
            m_bRecvDeviceData = true;
            if (type == 8)
            {
                m_bMJpegVideo = true;
                Message m = mHandler.obtainMessage();
                m.what = WHAT_MJPEG_ARRIVED;
                mHandler.sendMessage(m);
            } else {
                m_bMJpegVideo = false;
            }
        }
        if (type == 1 && data != null && data.length >= length) {
            int port = (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
            String url = String.format("http://%d.%d.%d.%d:%d/1/mjpeg", data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF, data[7] & 0xFF, port);
            Message m = mHandler.obtainMessage();
            m.what = WHAT_GET_AV_IP_MSG;
            m.obj = url;
            mHandler.sendMessage(m);
            return;
        }
    }

    @Override
    public void OnMsg(int nCmdType, byte[] data, int length) {
        Log.e(TAG, "OnMsg: nCmdType== " + nCmdType);
    }

    /**
     * Shuts down in order: following first, then the receivers, the stream stop request and player
     * teardown, the frame timer, and finally the links.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSsid = null;
        enterIntoCount = 0;
        mOpencvMode = false;
        if (mFollow_switch != null) {
            if (startFollow || mFollow_switch.isChecked()) {
                sendTraceClose();
            }
        }
        //注销广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        unregisterReceiver(mWifiStateBroadcase);
        mSocketService.sendMsg("CMD_RTP_TS_TRANS_STOP", false);
        destroyAV();
        // stopSendCommd clears mTimer; the static gear and ultrasonic flags that follow are reset
        // from device state, with ultrasonic state 0 mapping to a true flag, so the next instance
        // starts from the device's settings.
        stopSendCommd();
        // 档位恢复
        if (Constant.hight_low_gear == 0) mSpeedGearFlag = false;
        else if (Constant.hight_low_gear == 1) mSpeedGearFlag = true;
        // 超声波恢复
        if (Constant.ultrasonicState == 0) mUltra_sw_flag = true;
        else if (Constant.ultrasonicState == 1) mUltra_sw_flag = false;
        if (mUpdateExceptionText != null) {
            mUpdateExceptionText.cancel();
            mUpdateExceptionText = null;
        }
        // Each link is closed only if it reports connected.
        if (TcpMessageTool.isConnectComplete) {
            TcpMessageTool.getInstance().close();
        }
        if (UdpMessageTool.isConnectComplete) {
            UdpMessageTool.getInstance().close();
        }
        // A status packet still queued would restart the control frames
        // (NET_UDP_RECEIVE_MESSAGE_SUCCESS) for a closed screen.
        recHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        if (priorityBlockingQueue != null) priorityBlockingQueue.clear();
        if (mSocketService != null) {
            mSocketService.closeSocket();
            mSocketService = null;
        }
        // Tells the rest of the app that the device link is gone.
        MainActivity.mIsOneDevice = false;
        Constant.wifiIsConnected = false;
        EventBusMessage message = new EventBusMessage("wifiDisconnected", null);
        EventBus.getDefault().post(message);
        Log.e(TAG, "onDestroy:MainActivity.mIsOneDevice= " + MainActivity.mIsOneDevice);
        // Unchecking runs onCheckedChanged, which unregisters the orientation listener and
        // recentres the stick.
        if (Constant.gravityChecked) {
            mSw_flight_gravitymodel.setChecked(false);
        }
        // Stops the self-rescheduling polls so they do not post to a destroyed screen.
        if (mHandler != null) mHandler.removeMessages(GET_VIDEO_RECORDING);
        if (mHandler != null) mHandler.removeMessages(FRAMENUMTEST);
        if (mSoundPoolHelper != null) {
            mSoundPoolHelper.realse();
        }
        if (mCountDownTimer != null) mCountDownTimer.cancel();
    }

    /**
     * Fires for user taps and also for setChecked calls that change state, such as updateUIValue's
     * status sync, so a device-side change also starts the gear or waterproof hold and, for
     * waterproof, sends the command.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.layout_popwin_smartmode_follow_switch:
                // Follow and gesture exclude each other, each disabling the other switch while on.
                // The 2-second UPDATEFOLLOW_STATE hold keeps status sync from flipping the switch
                // back.
                mFollowStateUpdateFlag = true;
                if (isChecked) {
                    sendTraceOpen();
                    mGesture_switch.setEnabled(false);
                } else {
                    sendTraceClose();
                    mGesture_switch.setEnabled(true);
                }
                if (mPopupWindowSmartMode != null) mPopupWindowSmartMode.dismiss();
                mHandler.sendEmptyMessageDelayed(UPDATEFOLLOW_STATE, 2000);
                break;
            case R.id.layout_popwin_smartmode_gesture_control_switch:
                if (isChecked) {
                    // Turning gestures on starts the recognition thread, shows the frame overlay
                    // and sets f_spiral; turning them off only clears mOpencvMode, and the thread
                    // ends at its next check.
                    startCaffeMoble();
                    if (mMyFrameLayout.getVisibility() != View.VISIBLE)
                        mMyFrameLayout.setVisibility(View.VISIBLE);
                    f_spiral = 1;
                    mFollow_switch.setEnabled(false);
                } else {
                    mOpencvMode = false;
                    if (mMyFrameLayout.getVisibility() != View.GONE)
                        mMyFrameLayout.setVisibility(View.GONE);
                    f_spiral = 0;
                    mFollow_switch.setEnabled(true);
                }
                if (mPopupWindowSmartMode != null) mPopupWindowSmartMode.dismiss();
                break;
            case R.id.layout_popwin_flight_ultra_switch:
                // Stops updateUIValue syncing this switch from the device for 2 seconds.
                if (isChecked) mUltra_sw_flag = true;
                else mUltra_sw_flag = false;
                mUltrasonic_timeout_flag = false;
                mHandler.sendEmptyMessageDelayed(ULTRASONIC_TIMEOUT, 2000);
                break;
            case R.id.layout_popwin_flight_fragyuck_switch:
                // Sent straight away through SocketService; the hold flag then blocks resync for 2
                // seconds.
                if (isChecked) {// cmd|key:value;
                    mSocketService.sendMsg("CMD_SET_FLYCTL_CMD|CMD_FRAGYUCK:1;", false);
                } else {
                    mSocketService.sendMsg("CMD_SET_FLYCTL_CMD|CMD_FRAGYUCK:0;", false);
                }
                mIsFrgyuckFlag = true;
                mHandler.sendEmptyMessageDelayed(mSFrgyuckTimeOut, 2000);
                break;
            case R.id.layout_popwin_flight_gear_switch:
                // The gear travels in each control frame from mSpeedGearFlag, so no command is
                // sent here.
                if (isChecked) mSpeedGearFlag = true;
                else mSpeedGearFlag = false;
                mIsSpeedGearFlag = true;
                mHandler.sendEmptyMessageDelayed(mSpeedGearTimeOut, 2000);
                break;
            case R.id.layout_popwin_flight_gravitymodel_switch:
                Constant.gravityChecked = isChecked;
                // Gravity mode and the Japan layout exclude each other. Each turns the other
                // switch off, which runs that switch's own branch here.
                if (isChecked) {
                    mSw_flight_american_handle.setChecked(false);
                    mControl_right.setSensor(isChecked);
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
                } else {
                    mControl_right.setSensor(isChecked);
                    mSensorManager.unregisterListener(this);
                    mControl_right.resetPostion();
                }
                break;
            case R.id.layout_popwin_flight_american_handle:
                // Checked means the Japan layout: value2SendBytes then swaps frame bytes 5 and 6,
                // and the choice is stored for the next start.
                if (isChecked) {
                    mSw_flight_gravitymodel.setChecked(false);
                    Constant.americanHandle = false;
                    mIsAmericanHandleFlag = false;
                    SharePreferenceUtils.setBoolean(MasterVideoPlayerActivity.this, Constant.japanKey, true);
                    Bitmap bmp_left = BitmapFactory.decodeResource(getResources(), R.mipmap.japan_left);
                    Bitmap bmp_right = BitmapFactory.decodeResource(getResources(), R.mipmap.japan_right);
                    mControl_left.setBmpRockerBg(bmp_left);
                    mControl_right.setBmpRockerBg(bmp_right);
                    mControl_left.invalidate();
                    mControl_right.invalidate();
                } else {
                    Constant.americanHandle = true;
                    mIsAmericanHandleFlag = true;
                    SharePreferenceUtils.setBoolean(MasterVideoPlayerActivity.this, Constant.japanKey, false);
                    Bitmap bmp_left = BitmapFactory.decodeResource(getResources(), R.mipmap.left_flywaycontrolrange);
                    Bitmap bmp_right = BitmapFactory.decodeResource(getResources(), R.mipmap.right_flywaycontrolrange);
                    mControl_left.setBmpRockerBg(bmp_left);
                    mControl_right.setBmpRockerBg(bmp_right);
                    mControl_left.invalidate();
                    mControl_right.invalidate();
                }
                break;
        }
    }

    /**
     * Sets the follow bit and shows the box overlay for picking a target; the tracker starts only
     * once a box is drawn.
     */
    private void sendTraceOpen() {
        h_trace = 1;
        mFollowCmdFlag = true;
        if (mAutoLl_flyControl.getVisibility() != View.GONE) {
            mAutoLl_flyControl.setVisibility(View.GONE);
        }
        if (mCustomSurfaceView.getVisibility() != View.VISIBLE) {
            mCustomSurfaceView.setVisibility(View.VISIBLE);
        }
        mGesture_switch.setEnabled(false);
    }

    /**
     * The orientation sensor drives the right stick only while a finger holds it; otherwise the
     * stick returns to centre.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mControl_right.mIsDownFlag) {
            mControl_right.setSensor(true);
            mControl_right.setSensorListener(event);
        } else {
            mControl_right.resetPostion();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * True lets updateUIValue set the ultrasonic switch from device state; the switch handler
     * clears it for 2 seconds.
     */
    private boolean mUltrasonic_timeout_flag = true;

    //Sends a command
    private void createCommand() {
        // Wraps from 255 to 0, so the serial fits the single byte it is sent in.
        mSerialNum++;
        if (mSerialNum > 255) mSerialNum = 0;
        mFlyDataBean.header = 'U';
        mFlyDataBean.serialNum = (char) mSerialNum;
        // A new Data object each frame; the command word is rebuilt from CMD_FLYCTL every time.
        mFlyDataBean.mData = new FlyDataBean.Data();
        mFlyDataBean.mData.cmd = 0x0000;
        if (mSpeedGearFlag) mFlyDataBean.mData.cmd = CMD_FLYCTL | MSG_CMD_SPEED_GEAR;
        else mFlyDataBean.mData.cmd = CMD_FLYCTL;
        // ANDing with MSG_CMD_UlTRASONIC_SWITCH_CLEAR (0xFDFF) clears bit 0x200, and ORing
        // MSG_CMD_UlTRASONIC_SWITCH (0x200) sets it. So bit 0x200 is set only when
        // mUltra_sw_flag is false. Example: gear on, flag false and following on give
        // 0x10|0x100|0x200|0x20 = 0x330.
        if (mUltra_sw_flag) mFlyDataBean.mData.cmd = mFlyDataBean.mData.cmd & MSG_CMD_UlTRASONIC_SWITCH_CLEAR;
        else mFlyDataBean.mData.cmd = mFlyDataBean.mData.cmd | MSG_CMD_UlTRASONIC_SWITCH;
        if (mFollowCmdFlag) mFlyDataBean.mData.cmd = mFlyDataBean.mData.cmd | CMD_FOLLOW;
        else mFlyDataBean.mData.cmd = mFlyDataBean.mData.cmd & CMD_FOLLOW_CLEAR;
        // The tail byte is 0xAA. Stick bytes run 0 to 255 with 128 at rest: with knob radius 50
        // and mEffective 300, rightX 350 gives (350 − 50) × 255 / 300 = 255. Values from 102 to
        // 148 snap to 128, a dead zone around the centre.
        mFlyDataBean.tail = '\u00aa';
        //摇杆数值在0---255之间，中值为128
        if (rightX == mViewWidth / 2) {
            mFlyDataBean.mData.buf[0] = (char) 128;
        } else {
            mFlyDataBean.mData.buf[0] = (char) ((rightX - mRockerR) * 255 / mEffective);
            if (mFlyDataBean.mData.buf[0] < 149 && mFlyDataBean.mData.buf[0] > 101) mFlyDataBean.mData.buf[0] = (char) 128;
        }
        if (rightY == mViewHeight / 2) {
            mFlyDataBean.mData.buf[1] = (char) 128;
        } else {
            // The vertical axes are inverted, so pushing up, a smaller y, gives a larger byte.
            mFlyDataBean.mData.buf[1] = (char) (255 - ((rightY - mRockerR) * 255 / mEffective));
            if (mFlyDataBean.mData.buf[1] < 149 && mFlyDataBean.mData.buf[1] > 101) mFlyDataBean.mData.buf[1] = (char) 128;
        }
        if (leftY == mViewHeight / 2) {
            mFlyDataBean.mData.buf[2] = (char) 128;
        } else {
            mFlyDataBean.mData.buf[2] = (char) (255 - (int) ((leftY - mRockerR) * 255 / mEffective));
            if (mFlyDataBean.mData.buf[2] < 149 && mFlyDataBean.mData.buf[2] > 101) mFlyDataBean.mData.buf[2] = (char) 128;
        }
        if (leftX == mViewWidth / 2) {
            mFlyDataBean.mData.buf[3] = (char) 128;
        } else {
            mFlyDataBean.mData.buf[3] = (char) (255 * (leftX - mRockerR) / mEffective);
            if (mFlyDataBean.mData.buf[3] < 149 && mFlyDataBean.mData.buf[3] > 101) mFlyDataBean.mData.buf[3] = (char) 128;
        }
        // 功能位按二进制拼成一个字节
        StringBuffer stringBuffer = new StringBuffer();
        // Example: b_start 1 with the rest 0 gives "00000010", value 2.
        stringBuffer.append(h_trace).append(g_surround).append(f_spiral).append(e_away).append(d_towering).append(c_stop).append(b_start).append(a_return);
        mFlyDataBean.mData.buf[4] = (char) Integer.parseInt(new String(stringBuffer), 2);
        // 传入short型算法坐标
        byte[] buf1 = TcpMessageTool.short2Byte(mDetaX);
        // Each offset goes in as the two bytes short2Byte returns, in that order.
        mFlyDataBean.mData.buf[5] = (char) buf1[0];
        mFlyDataBean.mData.buf[6] = (char) buf1[1];
        byte[] buf2 = TcpMessageTool.short2Byte(mDetaY);
        mFlyDataBean.mData.buf[7] = (char) buf2[0];
        mFlyDataBean.mData.buf[8] = (char) buf2[1];
        byte[] buf3 = TcpMessageTool.short2Byte(mDetaZ);
        mFlyDataBean.mData.buf[9] = (char) buf3[0];
        mFlyDataBean.mData.buf[10] = (char) buf3[1];
        mFlyDataBean.mData.buf[11] = (char) mGesture_x;
        mFlyDataBean.mData.buf[12] = (char) mGesture_y;
        // The command word is cut to a short, and value2SendBytes places its two bytes in frame
        // bytes 2 and 3.
        byte[] buf4 = value2SendBytes(TcpMessageTool.short2Byte((short) mFlyDataBean.mData.cmd));
        try {
            StringBuilder sb = new StringBuilder();
            if (buf4 != null) {
                // Sends the shared buffer; the hex string below is built from it after the send.
                UdpMessageTool.getInstance().send(buf4);
            }
            for (int i = 0; i < buf4.length; i++) {
                String hex = Integer.toHexString(buf4[i] & 0xFF);
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex).append(" ");
            }
        } catch (IOException e) {
            // A failed send marks UDP as down, so later ticks skip createCommand until it is
            // marked connected again.
            Log.e(TAG, "createCommand: TcpMessageTool send error====" + e);
            UdpMessageTool.isConnectComplete = false;
            e.printStackTrace();
        }
    }


    /**
     * Clearing mTimer lets the next sendCommd create a new timer. recHandler's
     * NET_UDP_RECEIVE_MESSAGE_SUCCESS relies on mTimer being null to start sending.
     */
    public void stopSendCommd() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * 创建发送的数据
     *
     * @param data
     * @return
     */
    private byte[] value2SendBytes(byte[] data) {
        // Frame layout: 0 header 'U', 1 serial, 2 and 3 command word, 4 right X, 5 and 6 right Y
        // and left Y (swapped for the Japan layout), 7 left X, 8 function bits, 9 to 14 tracker
        // offsets, 15 and 16 gesture, 17 and 18 zero, 19 checksum, 20 tail.
        if (mFlyData == null) mFlyData = new byte[21];
        mFlyData[0] = (byte) mFlyDataBean.header;
        mFlyData[1] = (byte) mFlyDataBean.serialNum;
        // Takes the short2Byte bytes in reverse order.
        mFlyData[2] = data[1];
        mFlyData[3] = data[0];
        mFlyData[4] = (byte) mFlyDataBean.mData.buf[0];
        if (mIsAmericanHandleFlag) {
            mFlyData[5] = (byte) mFlyDataBean.mData.buf[1];
            mFlyData[6] = (byte) mFlyDataBean.mData.buf[2];
        } else {
            mFlyData[5] = (byte) mFlyDataBean.mData.buf[2];
            mFlyData[6] = (byte) mFlyDataBean.mData.buf[1];
        }
        mFlyData[7] = (byte) mFlyDataBean.mData.buf[3];
        mFlyData[8] = (byte) mFlyDataBean.mData.buf[4];
        mFlyData[9] = (byte) mFlyDataBean.mData.buf[5];
        mFlyData[10] = (byte) mFlyDataBean.mData.buf[6];
        mFlyData[11] = (byte) mFlyDataBean.mData.buf[7];
        mFlyData[12] = (byte) mFlyDataBean.mData.buf[8];
        mFlyData[13] = (byte) mFlyDataBean.mData.buf[9];
        mFlyData[14] = (byte) mFlyDataBean.mData.buf[10];
        mFlyData[15] = (byte) mFlyDataBean.mData.buf[11];
        mFlyData[16] = (byte) mFlyDataBean.mData.buf[12];
        mFlyData[17] = (byte) 0;
        mFlyData[18] = (byte) 0;
        // Checksum is the XOR of bytes 1 to 18; sign extension does not change the low 8 bits the
        // mask keeps. Example: bytes 0x05 and 0x10 with the rest zero give 0x15.
        int sum = mFlyData[1];
        for (int i = 2; i < mFlyData.length - 2; i++) {
            sum = sum ^ mFlyData[i];
        }
        sum = sum & 0xff;
        mFlyData[mFlyData.length - 2] = (byte) sum;
        mFlyData[mFlyData.length - 1] = (byte) mFlyDataBean.tail;
        return mFlyData;
    }


    private void DismissSHDMessage() {
    }

    /**
     * Sends the long-release state when a long-pressed mount button is let go. Returning false
     * lets the click and long-click handlers still run; onClick then sees the long-press flag and
     * clears it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.act_master_iv_scemeTop:
                    Log.e("onTouch", "onTouch: 上松开");
                    if (mIsUpLongClick) {
                        mSocketService.sendMsg("CMD_Control_Motor|direc=" + mDirecTop + ",state=" + mLongRealse, false);
                    }
                    break;
                case R.id.act_master_iv_scemeDown:
                    Log.e("onTouch", "onTouch: 下松开");
                    if (mIsDownLongClick) {
                        mSocketService.sendMsg("CMD_Control_Motor|direc=" + mDirecBotton + ",state=" + mLongRealse, false);
                    }
                    break;
            }
        }
        return false;
    }


    /**
     * Loads the gesture model from the files copied in onCreate and starts the recognition loop.
     * The thread sets mOpencvMode itself, and the loop ends once the switch clears it. On exit the
     * thread clears mOpenCvThread, so the next start creates a new thread; a start before that
     * keeps the old thread running.
     */
    private void startCaffeMoble() {
        File mModelFile = new File(getFilesDir(), "MobileNetSSD.prototxt");
        File mModelWeights = new File(getFilesDir(), "MobileNetSSD_45000.caffemodel");
        // A new model object per start; the loop reads the _cm field on each pass, so it uses the
        // newest one.
        _cm = new CaffeMobile();
        _cm.AlgGesture_Init(mModelFile.getAbsolutePath(), mModelWeights.getAbsolutePath());
        mAlgPatternsBean = new AlgPatternsBean();
        // Room for 12 boxes; n_rt tells how many are filled.
        mAlgPatternsBean.ptArr = new PointBean[12];
        if (mOpenCvThread == null) {
            mOpenCvThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mOpencvMode = true;
                    // 1280x720 的 YUV420 帧
                    byte[] frame = new byte[1382400];
                    while (mOpencvMode) {
                        if (!copyFrame(frame)) {
                            continue;
                        }
                        // Event 2 lands the aircraft through MSG_GESTURE one second later; event 3
                        // asks the camera for a photo at once.
                        _cm.AlgGesture_Process(null, frame, 1280, 720, mAlgPatternsBean, false);
                        // 发送事件到界面
                        if (mAlgPatternsBean.event == 2) {// 降落手势
                            Message msg = Message.obtain();
                            msg.what = MSG_GESTURE;
                            msg.obj = mAlgPatternsBean;
                            mHandler.sendMessageDelayed(msg, 1000);
                        } else if (mAlgPatternsBean.event == 3) {// 拍照手势
                            Message msg = Message.obtain();
                            msg.what = MSG_GESTURE_PHOTO;
                            mHandler.sendMessage(msg);
                        }
                        // A null box list clears the overlay, so stale boxes vanish when nothing
                        // is recognised.
                        if (mAlgPatternsBean.n_rt != 0) { //转换坐标
                            PointBean[] pointBeans = rectPoint2Screen_caffe(null, mAlgPatternsBean.ptArr, mAlgPatternsBean.n_rt);
                            Message msg = Message.obtain();
                            msg.what = MSG_REFRESH_RECT;
                            msg.obj = pointBeans;
                            mHandler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = MSG_REFRESH_RECT;
                            msg.obj = null;
                            mHandler.sendMessage(msg);
                        }
                    }
                    mOpencvMode = false;
                    mOpenCvThread = null;
                }
            });
            mOpenCvThread.start();
        } else {
            // The loop switched off has not ended yet: it carries on.
            mOpencvMode = true;
        }
    }


    /**
     * 用于caffemoble
     * 把识别到的区域从1280x720换算为手机屏幕区域
     *
     * @param img     未使用
     * @param region  识别到的框
     * @param caffe_N 框的数量
     * @return 在手机上 识别框具体位置
     */
    private PointBean[] rectPoint2Screen_caffe(Bitmap img, PointBean[] region, int caffe_N) {
        // Example on 1920x1080: both scales are 1.5, so a box from (100,40) to (200,140) becomes
        // (150,60) to (300,210). Only the first caffe_N entries of region are read.
        PointBean[] res = new PointBean[caffe_N];

        float width_scaler = ((float) Constant.WIDTH) / 1280;//手机屏幕相对于识别分辨率的比例
        float height_scaler = ((float) Constant.HEIGHT) / 720;

        for (int i = 0; i < caffe_N; ++i) {
                PointBean point = new PointBean();
                point.x1 = (int) (region[i].x1 * width_scaler);
                point.y1 = (int) (region[i].y1 * height_scaler);
                point.x2 = (int) (region[i].x2 * width_scaler);
                point.y2 = (int) (region[i].y2 * height_scaler);
                point.lable = region[i].lable;
                res[i] = point;

        }
        return res;
    }

    /**
     * Warning messages ordered by StringBean's own ordering, with priorities -1, 0 or 1 given
     * here; contains is checked before each add. The 10 is only the starting capacity.
     */
    PriorityBlockingQueue<StringBean> priorityBlockingQueue = new PriorityBlockingQueue<StringBean>(10);
    // 定时触发异常信息的显示
    TimerTask timerTask = new TimerTask() {

        // Runs on the timer thread and only posts UPDATE_EXCEPTION_TEXT, so the queue is drained
        // and shown on the main thread.
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = UPDATE_EXCEPTION_TEXT;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Runs for status packets. Besides redrawing, it clears function bits once the device reports
     * a function finished, sets the landing lockout, and syncs switches from device values unless
     * a hold flag is set.
     */
    private void updateUIValue() {
        if (Constant.batteryPrecent <= 30) {
            enterIntoCount++;
            // Every tenth low-battery update queues a warning: at height 50 or more while airborne
            // the return tip, below 50 the plain low-power one.
            if (enterIntoCount == 10) {
                if (Constant.fly_status == 2 && Constant.fly_height >= 50) {
                    StringBean mString = new StringBean(getString(R.string.low_power_hight_tips), -1);
                    if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
                } else if (Constant.fly_height < 50) {
                    StringBean mString = new StringBean(getString(R.string.low_power), -1);
                    if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
                }
                enterIntoCount = 0;
            }
            mEnterReturnTipsCount++;
            // The first low-battery update, if airborne with hover status 1, opens the return
            // dialog.
            if (mEnterReturnTipsCount == 1 && Constant.fly_status == 2 && Constant.return_hover_status == 1) {
                ShowReturnDialogForLowPower();
            }
            // Plays the sound now and allows it again after 3 seconds through LOWPOWERAUDIO.
            if (Constant.fly_status == 2 && lowPowerAudioFlag) {
                lowPowerAudioFlag = false;
                Utility.playSound(this, R.raw.lowpoweraudio);
                Message msg = Message.obtain();
                msg.what = LOWPOWERAUDIO;
                mHandler.sendMessageDelayed(msg, 3 * 1000);

            }

        }


        // 水平校正、磁力计校正提示
        if (Constant.level_condition == 1&& Constant.fly_status == 0) {
            levelCoditionCount++;
            if (levelCoditionCount == 1)
                mHandler.sendEmptyMessageDelayed(LEVEL_CONDITION_TIMEOUT, 10 * 1000);// 10秒
        }
        if (Constant.magnetic_condition == 1 && Constant.fly_status == 0) {
            mMagneticConditionCount++;
            if (mMagneticConditionCount == 20) {
                StringBean mString = new StringBean(getString(R.string.fly_need_magnetic), 0);
                if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
                mMagneticConditionCount = 0;
            }
        }
        // 电量
        if (Constant.batteryPrecent <= 30) {
            mTv_battery.setTextColor(Color.parseColor("#ff0000"));
        } else {
            mTv_battery.setTextColor(Color.parseColor("#19bb04"));
        }
        // Values above 100 are capped before display, and the stored value is changed too.
        if (Constant.batteryPrecent > 100) Constant.batteryPrecent = 100;
        mTv_battery.setText(Constant.batteryPrecent + "%");
        // GPS状态
        mTv_gpsStar.setText("GPS-" + Constant.gps_star_num);
            // Height arrives in tenths: 123 shows as "12.3".
            String height = Constant.fly_height / 10 + "." + Constant.fly_height % 10;

            // Speed and distance show only when return_hover_status is 1; at 0 they show N/A.
            if (Constant.return_hover_status == 1) {
                showSHDMessage(Constant.fly_speed + "m/s", height + "m", Constant.fly_horizotal + "m");
            } else if (Constant.return_hover_status == 0) {
                showSHDMessage("N/A", height + "m", "N/A");
            }

        // On the ground the take-off and land bits are cleared unless a confirmation is still in
        // its 2-second window, and the first ground status after being airborne starts the
        // 5-second take-off lockout.
        if (Constant.fly_status == 0) {
            if (!isStartFlag) {
                b_start = 0;
                c_stop = 0;
            }
            if (mFly_status_hop_count == 1) {// 刚降落，5秒内不允许再次起飞
                mFly_status_hop_count = 0;
                mFlyStatusHopFlag = true;
                mHandler.sendEmptyMessageDelayed(FLY_STATUS_HOP, 5 * 1000);// 延迟5秒
            }
        }
        // Airborne: arms the lockout and clears c_stop unless a land confirmation is pending.
        if (Constant.fly_status == 2) {
            mFly_status_hop_count = 1;
            if (!isStartFlag) c_stop = 0;// 只有当点击降落时发送
        }
        // 传感器异常
        String exceptionMessage;
        String mExceptionMessage = "";
        // Names each failed sensor in the warning, for example "GPS " followed by the barometer
        // text.
        if (Constant.sensorStatus != 0) {
            if (Constant.gps_state == 1) mExceptionMessage = "GPS" + " ";
            if (Constant.barometric_state == 1)
                mExceptionMessage = mExceptionMessage + getString(R.string.barometer);
            if (Constant.flow_state == 1)
                mExceptionMessage = mExceptionMessage + getString(R.string.flow);
            if (Constant.accer == 1)
                mExceptionMessage = mExceptionMessage + getString(R.string.accerlerometer);

            exceptionMessage = getString(R.string.sensor_anomaly) + "(" + mExceptionMessage + ")";
            StringBean mString = new StringBean(exceptionMessage, 0);
            if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
        }
        if (Constant.main_camera == 1) {
            StringBean mString = new StringBean(getString(R.string.main_camera_exception), 0);
            if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
        }
        if (Constant.flow_camera == 1) {
            StringBean mString = new StringBean(getString(R.string.flow_camera_exception), 0);
            if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
        }
        // SD warnings are queued on every 30th flagged update.
        if (Constant.sd_status == 1) {
            mSd_statusCount++;
            if (mSd_statusCount == 30) {
                mSd_statusCount = 0;
                StringBean mString = new StringBean(getString(R.string.sd_status_exception), 0);
                if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
            }
        }
        if (Constant.ultrasonicState == 1) {
            StringBean mString = new StringBean(getString(R.string.ultrasonicException), 0);
            if (!priorityBlockingQueue.contains(mString))
                priorityBlockingQueue.add(mString);
        }
        //遥控器连接状态
        if (Constant.remoteControlStatus == 0) {
            // remoteControlStatus 0 shows the connected icon, any other value the disconnected
            // one.
            mIv_remoteControl.setImageResource(R.mipmap.remote_control_connect);
        } else {
            mIv_remoteControl.setImageResource(R.mipmap.remote_control_unconnect);
        }
        // While towering runs, its label is red and disabled and the running icon shows; the
        // smart-mode button is disabled on the first such update. Once it stops and no 2-second
        // hold is active, d_towering is cleared and the label restored.
        if (Constant.toweringStatus == 1) {// 正在执行
            mToweringRecordingCount++;
            if (mToweringRecordingCount == 1) {
                mTv_smartMode.setEnabled(false);
            }
            mTv_towering.setEnabled(false);
            mTv_towering.setTextColor(Color.parseColor("#ff0000"));
            mToweringCount = 1;
            if (mIv_functionRunning.getVisibility() != View.VISIBLE)
                mIv_functionRunning.setVisibility(View.VISIBLE);
            mIv_functionRunning.setImageResource(R.mipmap.bit_towering_running);
        } else if (Constant.toweringStatus == 0) {
            mToweringRecordingCount = 0;
            if (!mToweringFlag) {
                d_towering = 0;
                if (mToweringCount == 1) {
                    mToweringCount = 0;
                    if (mIv_functionRunning.getVisibility() != View.GONE)
                        mIv_functionRunning.setVisibility(View.GONE);
                    mTv_smartMode.setEnabled(true);
                }
                mTv_towering.setEnabled(true);
                mTv_towering.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        // Same pattern for the growing function and e_away.
        if (Constant.growingStatus == 1) {// 正在执行
            mGrowingRecordingCount++;
            if (mGrowingRecordingCount == 1) {
                mTv_smartMode.setEnabled(false);
            }
            mTv_growing.setEnabled(false);
            mTv_growing.setTextColor(Color.parseColor("#ff0000"));
            mGrowingCount = 1;
            if (mIv_functionRunning.getVisibility() != View.VISIBLE)
                mIv_functionRunning.setVisibility(View.VISIBLE);
            mIv_functionRunning.setImageResource(R.mipmap.bit_growing_running);
        } else if (Constant.growingStatus == 0) {
            mGrowingRecordingCount = 0;
            if (!mGrowingFlag) {
                e_away = 0;
                if (mGrowingCount == 1) {
                    mGrowingCount = 0;
                    if (mIv_functionRunning.getVisibility() != View.GONE)
                        mIv_functionRunning.setVisibility(View.GONE);
                    mTv_smartMode.setEnabled(true);
                }
                mTv_growing.setEnabled(true);
                mTv_growing.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        // Same pattern for surround and g_surround.
        if (Constant.surroundStatus == 1) {// 正在执行环绕
            mSurroundRecordingCount++;
            if (mSurroundRecordingCount == 1) {
                mTv_smartMode.setEnabled(false);
            }
            mTv_surround.setEnabled(false);
            mTv_surround.setTextColor(Color.parseColor("#ff0000"));
            if (mIv_functionRunning.getVisibility() != View.VISIBLE)
                mIv_functionRunning.setVisibility(View.VISIBLE);
            mIv_functionRunning.setImageResource(R.mipmap.bit_surround_running);
            mSurroundCount = 1;
        } else if (Constant.surroundStatus == 0) {
            mSurroundRecordingCount = 0;
            if (!mSurroundFlag) {
                g_surround = 0;
                if (mSurroundCount == 1) {
                    mSurroundCount = 0;
                    if (mIv_functionRunning.getVisibility() != View.GONE)
                        mIv_functionRunning.setVisibility(View.GONE);
                    mTv_smartMode.setEnabled(true);
                }
                mTv_surround.setEnabled(true);
                mTv_surround.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        // Flight mode note with priority 1, which showExceptionMessage draws on the gray
        // background.
        if (Constant.return_hover_status == 1) {
            StringBean mString = new StringBean(getString(R.string.hoverGPS), 1);
            if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
        } else if (Constant.return_hover_status == 0) {
            StringBean mString = new StringBean(getString(R.string.light_stream), 1);
            if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
        }

        // Detects the end of a return: the first status without it clears a_return and queues the
        // completed note.
        if (Constant.return_status == 1) {
            mKeyToReturnCount = 1;
            StringBean mString = new StringBean(getString(R.string.onekeyreturning), 0);
            if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
        } else {
            if (mKeyToReturnCount == 1) {
                a_return = 0;
                mKeyToReturnCount = 0;
                StringBean mString = new StringBean(getString(R.string.onekeyreturncomplete), 0);
                if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
            }
        }

        // Device values reach the switches only outside their 2-second holds, and setChecked runs
        // onCheckedChanged if the state differs.
        if (!mIsSpeedGearFlag) {//档位
            if (Constant.hight_low_gear == 0) mSw_flight_gear.setChecked(false);
            else mSw_flight_gear.setChecked(true);
        }

        if (!mIsFrgyuckFlag) {//防水模式
            if (Constant.frgyuck == 0) mSw_flight_fragyuck.setChecked(false);
            else if (Constant.frgyuck == 1) mSw_flight_fragyuck.setChecked(true);
        }

        // Ultrasonic switch value 0 means checked, 1 unchecked.
        if (mUltrasonic_timeout_flag) {// 超声波开关
            if (Constant.ultrasonic_switch == 0) mSw_flight_ultraSw.setChecked(true);
            else if (Constant.ultrasonic_switch == 1) mSw_flight_ultraSw.setChecked(false);
        }

        // Follow sync from the device: status 1 runs sendTraceOpen, otherwise sendTraceClose.
        // sendTraceClose starts a new hold itself, so while the device reports no follow the close
        // runs about once every 2 seconds.
        if (!mFollowStateUpdateFlag) {
            if (Constant.followStatus == 1) sendTraceOpen();
            else sendTraceClose();
        }

    }

    /**
     * 使用SocketService服务使用的广播
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Runs on the main thread and hands each reply to recHandler as what 0, so delRecMsg
        // handles replies in arrival order.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_VIDEO_PLAYER_ACTIVITY".equals(intent.getAction())) {
                String mMsg = intent.getStringExtra("msg");
                Message message = new Message();
                message.what = 0;
                message.obj = mMsg;
                recHandler.sendMessage(message);
            } else if ("ACTION_SETTING_ACTIVITY".equals(intent.getAction())) {
                String mMsg = intent.getStringExtra("msg");
                mMsg.startsWith("ARM_FIRMWARE_VERSION");
            }
        }
    };

    /**
     * 处理socketService以及UDP/TCP回传的数据
     */
    @SuppressLint("HandlerLeak")
    private Handler recHandler = new Handler() {
        // Main-thread handler for replies and status packets; its what codes come from
        // UdpMessageTool and TcpMessageTool besides 0 for replies.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //读取返回信息
                    delRecMsg(msg.obj.toString());
                    break;
                case TcpMessageTool.NET_RECEIVE_MESSAGE_SUCCESS:
                    byte[] tcpStatus = (byte[]) msg.obj;
                    Log.e(TAG, "handleMessage: " + tcpStatus.length);
                    dealUdpMessageStatus(tcpStatus);
                    // TCP status updates redraw only while waitingTimeUI is true.
                    if (waitingTimeUI) {
                        updateUIValue();
                    }
                    break;
                case UdpMessageTool.NET_UDP_RECEIVE_MESSAGE_SUCCESS:
                    byte[] udpStatus = (byte[]) msg.obj;
                    dealUdpMessageStatus(udpStatus);// 显示实时状态，不在if中
                    updateUIValue();
                    // Only the first UDP status after start or after stopSendCommd gets here: gear
                    // and ultrasonic flags are seeded from the device, then sendCommd starts the
                    // 30 ms frames and makes mTimer non-null.
                    if (mTimer == null) {
                        Log.e(TAG, "handleMessage:Constant.hight_low_gear= " + Constant.hight_low_gear);
                        if (Constant.hight_low_gear == 0) mSpeedGearFlag = false;
                        else if (Constant.hight_low_gear == 1) mSpeedGearFlag = true;

                        if (Constant.ultrasonic_switch == 0) {
                            mSw_flight_ultraSw.setChecked(true);
                            mUltra_sw_flag = true;
                        } else if (Constant.ultrasonic_switch == 1) {
                            mSw_flight_ultraSw.setChecked(false);
                            mUltra_sw_flag = false;
                        }

                        sendCommd();
                    }
                    break;
                case UdpMessageTool.NET_UDP_INIT_ERROR: // UDP初始化失败
                    showToast(getString(R.string.udp_init_error));
                    break;
                case TcpMessageTool.NET_TCP_INIT_ERROR:
                    Log.e(TAG, "handleMessage: tcp 初始化错误");
                    // Retries TCP set-up while not connected, at most four times per screen, since
                    // the count runs 0 to 3 before each try.
                    if (!TcpMessageTool.isConnectComplete && mReConnectCount <= 3 && ConnectIP.IP != null) {
                        mReConnectCount++;
                        Log.e(TAG, "handleMessage: 开始重连");
                        TcpMessageTool.HOST = ConnectIP.IP;
                        TcpMessageTool.getInstance().init(recHandler);
                    }
                    break;
            }
        }
    };

    /**
     * 低电量时弹出返航提示框
     */
    private void ShowReturnDialogForLowPower() {
        // Builds a new dialog each call; before Lollipop the view is not set on the builder,
        // though its buttons still get listeners. a_return is cleared and the 5-second countdown
        // starts, ending in a return unless a button stops it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layoutView = LayoutInflater.from(this).inflate(R.layout.layout_lowpower_return, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(layoutView);
        }
        mLowPowerAlertDialog = builder.create();
        mBtn_return_no = layoutView.findViewById(R.id.layout_lowpower_return_no);
        mBtn_return_yes = layoutView.findViewById(R.id.layout_lowpower_return_yes);
        mBtn_return_no.setOnClickListener(this);
        mBtn_return_yes.setOnClickListener(this);
        mLowPowerAlertDialog.setCanceledOnTouchOutside(false);
        if (!mLowPowerAlertDialog.isShowing()) {
            a_return = 0;
            mLowPowerAlertDialog.show();
            mCountDownTimer.start();
        }
    }

    // 倒计时结束后自动返航
    private CountDownTimer mCountDownTimer = new CountDownTimer(5 * 1000, 1000) {
        // Five seconds in 1-second steps: each tick shows the remaining whole seconds on the yes
        // button, and the finish starts the return if the dialog is still open.
        @Override
        public void onTick(long millisUntilFinished) {
            if (mBtn_return_yes != null)
                mBtn_return_yes.setText(getString(R.string.yes) + "(" + millisUntilFinished / 1000 + "s)");
        }

        @Override
        public void onFinish() {
            if (mBtn_return_yes != null) mBtn_return_yes.setText(getString(R.string.yes));
            if (mCountDownTimer != null) mCountDownTimer.cancel();
            if (mLowPowerAlertDialog.isShowing()) {
                a_return = 1;
                mLowPowerAlertDialog.dismiss();
            }
        }
    };

    /**
     * Hover and light-stream notes get the gray background, any other message the warning
     * background.
     */
    private void showExceptionMessage(String s) {
        if (mAutoRl_topMessagelayoutBottom.getVisibility() != View.VISIBLE) {
            mAutoRl_topMessagelayoutBottom.setVisibility(View.VISIBLE);
            mTv_showException.setText(s);
        } else {
            mTv_showException.setText(s);
        }
        if (s.equals(getString(R.string.hoverGPS)) || s.equals(getString(R.string.light_stream))) {
            mAutoRl_topMessagelayoutBottom.setBackgroundResource(R.drawable.top_gray_shape_bottom);
        } else {
            mAutoRl_topMessagelayoutBottom.setBackgroundResource(R.drawable.top_shape_bottom);
        }
    }

    //handler内统一进行UI的更新工作
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Main-thread handler for UI work and for timeouts posted from other threads; each code it
        // handles must be unique among the class's message constants.
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case TIMEISUP:
                    if (mSocketService != null)
                        mSocketService.sendMsg("CMD_GET_FLYCTL_CODE_STATE", false);
                    // The clock is synced here only when IsFisrtSysncTime is set.
                    if (Constant.IsFisrtSysncTime) {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String curTime = timeFormat.format(System.currentTimeMillis());
                        Log.e(TAG, "runss: " + curTime);
                        // 同步设备时间
                        if (mSocketService != null)
                            mSocketService.sendMsg("CMD_ARGSETTINGDateSet:" + curTime, false);
                    }
                    if (mSocketService != null)// 获取SD卡信息
                        mSocketService.sendMsg("CMD_GET_SDCARD_STATUS", false);
                    break;
                case THUMBAIL_COMPILE:
                    mIv_thumbnail.setImageResource(R.mipmap.ablumzhanwei);
                    break;
                case FRAMENUMTEST: {
                    // 每500ms统计一次帧率
                    WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
                    // Reschedules itself every 500 ms, so frames per second are twice the frames
                    // gained: 12 more frames give 24. rssi is the reported value plus 100.
                    mHandler.sendEmptyMessageDelayed(FRAMENUMTEST, 500);
                    mFps = (WF_AVObj.mCount - mLastCount) * 2;
                    int rssi = connectionInfo.getRssi() + 100;
                    if (mFps < 3 && rssi > 32 && rssi < 40) {
                        System.currentTimeMillis();
                    }
                    mLastCount = WF_AVObj.mCount;
                    break;
                }
                case ULTRASONIC_TIMEOUT:
                    mUltrasonic_timeout_flag = true;// 超声波开关切换后恢复与设备状态同步
                    break;
                case mKeyToReturnTimeOut:
                case mKeyToReturnStopTimeOut:
                case UPDATEFOLLOW:
                    break;
                case GET_VIDEO_RECORDING:
                    Log.e(TAG, "handleMessage:Constant.socketServiceConnect=" + Constant.socketServiceConnect);
                    // Polling stops while the socket reports no connection; connect8888 schedules
                    // it again.
                    if (!Constant.socketServiceConnect) break;
                    if (mSocketService != null) {
                        mSocketService.sendMsg("CMD_GET_Control_Recording", false);
                        mSocketService.sendMsg("CMD_GET_SDCARD_STATUS", false);
                    }
                    // 5s一次请求
                    mHandler.sendEmptyMessageDelayed(GET_VIDEO_RECORDING, 5000);
                    break;
                case mSurroundTimeOut:
                    mSurroundFlag = false;
                    break;
                case mSprialTimeOut:
                    mSpiralFlag = false;
                    break;
                case mAwayimeOut:
                    mGrowingFlag = false;
                    break;
                case mToweringTimeOut:
                    mToweringFlag = false;
                    break;
                // Re-enables photos after 2 seconds, except while recording, when the button stays
                // dimmed.
                case TakeingPhotographTimeOut:
                    mIsTakeingPhotograph = false;
                    mIv_camera.setEnabled(true);
                    Log.e(TAG, "handleMessage: TakeingPhotographTimeOut=" + mCamera_progressBar.getVisibility());
                    if (mCamera_progressBar != null)
                        mCamera_progressBar.setVisibility(View.GONE);
                    if (mIsRecording) {
                        mIv_camera.setEnabled(false);
                        mIv_camera.setAlpha(0.4f);
                    } else {
                        mIv_camera.setEnabled(true);
                        mIv_camera.setAlpha(1.0f);
                    }
                    break;
                case LEVEL_CONDITION_TIMEOUT: {
                    StringBean mString = new StringBean(getString(R.string.fly_need_level_calibration), 0);
                    if (!priorityBlockingQueue.contains(mString)) priorityBlockingQueue.add(mString);
                    levelCoditionCount = 0;
                    break;
                }
                case STARTTIMEOUT:
                    isStartFlag = false;
                    break;
                case mSFrgyuckTimeOut:
                    mIsFrgyuckFlag = false;
                    break;
                case mSpeedGearTimeOut:
                    mIsSpeedGearFlag = false;
                    break;
                case UPDATE_EXCEPTION_TEXT:
                    // Shows one queued message per 2-second tick, with larger text for the
                    // low-power ones; an empty queue hides the bar.
                    if (priorityBlockingQueue.size() > 0) {//队列中有内容时显示出来
                        if (!priorityBlockingQueue.isEmpty()) {
                            StringBean mString = priorityBlockingQueue.poll();
                            String stringMsg = mString.getString();
                            if (stringMsg.equals(getString(R.string.low_power)) || stringMsg.equals(getString(R.string.low_power_hight_tips))) {
                                mTv_showException.setTextSize(16);
                            } else {
                                mTv_showException.setTextSize(10);
                            }
                            showExceptionMessage(mString.getString());
                        }
                    } else {
                        mAutoRl_topMessagelayoutBottom.setVisibility(View.GONE);
                    }
                    break;
                // Redraw requested from elsewhere, which also reopens the TCP gate.
                case UPDATE_UI://UDPstatus信息给handler的消息让Handler去更新状态信息
                    updateUIValue();
                    waitingTimeUI = true;
                    break;
                // Runs the close on the main thread after the follow thread saw a lost target.
                case TRACKLOST:
                    sendTraceClose();
                    break;
                case UPDATEFOLLOW_STATE:
                    mFollowStateUpdateFlag = false;
                    break;
                case FLY_STATUS_HOP:
                    mFlyStatusHopFlag = false;
                    break;
                case WHAT_UPDATE_STREAM_INFO:
                    Log.e(TAG, "handleMessage:=== WHAT_UPDATE_STREAM_INFO");
                    mWfSurfaceView.setVisibility(View.VISIBLE);
                    mWfImageView.setVisibility(View.GONE);
                    break;
                case WHAT_MJPEG_ARRIVED:
                    Log.e(TAG, "handleMessage:=== WHAT_MJPEG_ARRIVED");
                    mWfImageView.setVisibility(View.VISIBLE);
                    mWfSurfaceView.setVisibility(View.GONE);
                    mWfImageView.regAVObj(m_objAV);
                    break;
                // Shows the MJPEG image view and connects the player to the address taken from
                // OnStream.
                case WHAT_GET_AV_IP_MSG:
                    Log.e(TAG, "handleMessage:=== WHAT_GET_AV_IP_MSG");
                    mWfImageView.setVisibility(View.VISIBLE);
                    mWfSurfaceView.setVisibility(View.GONE);
                    mWfImageView.regAVObj(m_objAV);
                    String strUrl = (String) message.obj;
                    if (m_objAV != null) {
                        m_objAV.API_Connect(strUrl);
                    }
                    break;
                case MSG_REFRESH_RECT:
                    if (message.obj != null) {
                        PointBean[] pointBeen = (PointBean[]) message.obj;
                        mMyFrameLayout.setColorFrame(pointBeen);
                    } else {
                        mMyFrameLayout.setColorFrame(null);
                    }
                    break;
                case MSG_GESTURE_PHOTO://手势拍照
                    mSocketService.sendMsg("CMD_Control_Photo_Gesture", false);
                    break;
                // A landing gesture sets c_stop with the 2-second hold, and unchecking the gesture
                // switch ends the recognition loop. The spoken prompt follows the chosen language,
                // or the system language when set to auto.
                case MSG_GESTURE:
                    c_stop = 1;
                    mHandler.sendEmptyMessageDelayed(STARTTIMEOUT, 2000);
                    mGesture_switch.setChecked(false);
                    if (MyPreferenceManager.getString("language", "auto").equals("zh")) {
                        if (mSoundPoolHelper == null)
                            mSoundPoolHelper = new SoundPoolHelper(MasterVideoPlayerActivity.this);
                        mSoundPoolHelper.playSoundWithRedId(R.raw.ready_landing_chinese);
                    } else if (MyPreferenceManager.getString("language", "auto").equals("en")) {
                        if (mSoundPoolHelper == null)
                            mSoundPoolHelper = new SoundPoolHelper(MasterVideoPlayerActivity.this);
                        mSoundPoolHelper.playSoundWithRedId(R.raw.ready_landing_english);
                    } else if (MyPreferenceManager.getString("language", "auto").equals("auto")) {
                        if (Locale.getDefault().getLanguage().equals("zh")) {
                            Utility.playSound(MasterVideoPlayerActivity.this, R.raw.ready_landing_chinese);
                        } else {
                            Utility.playSound(MasterVideoPlayerActivity.this, R.raw.ready_landing_english);
                        }
                    }
                    break;
                case LOWPOWERAUDIO:
                    lowPowerAudioFlag = true;
                    break;
            }
        }
    };

    /**
     * Counts recording seconds on 500 ms ticks: the dot flips each tick and the text advances on
     * every other, so the count rises once a second. Long.MAX_VALUE keeps it running until
     * cancelled.
     */
    class SecondTimer extends CountDownTimer {

        int timer;

        public SecondTimer(int recordTime) {
            super(Long.MAX_VALUE, 500);
            timer = recordTime;
        }

        @Override
        public void onFinish() {

        }

        /**
         * Stops itself when the socket link drops.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (!Constant.socketServiceConnect) {
                stopSecondTimer();
                return;
            }
            if (mRecord_point.getVisibility() == View.INVISIBLE) {
                mRecord_point.setVisibility(View.VISIBLE);
                mRecord_text.setText(Utility.time2String(timer));
                timer++;
            } else if (mRecord_point.getVisibility() == View.VISIBLE) {
                mRecord_point.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts a continuous mount move; onTouch sends the release. Returning false leaves the long
     * press unconsumed, so a click follows on release.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.act_master_iv_scemeDown:
                mIsDownLongClick = true;
                mSocketService.sendMsg("CMD_Control_Motor|direc=" + mDirecBotton + ",state=" + mLongPress, false);
                break;
            case R.id.act_master_iv_scemeTop:
                mIsUpLongClick = true;
                mSocketService.sendMsg("CMD_Control_Motor|direc=" + mDirecTop + ",state=" + mLongPress, false);
                break;
        }
        return false;
    }

    /**
     * connect8888 means the command socket is up again: the UDP link is rebuilt, the frame timer
     * cleared so the next status restarts it, and the stream and polls restarted. If connecting
     * the existing player fails, a new one is made.
     */
    @Subscribe
    public void onEventMainThread(EventBusMessage event) {
        Log.e(TAG, "helloEventBus: +message==" + event.message);
        if ("wifireconnect".equals(event.message)) {
        } else if ("connect8888".equals(event.message)) {
            Log.e(TAG, "onEventMainThread: 8888已连接");
            // 只处理当前视频流所在的WiFi
            String currentSsid = mWifiManager.getConnectionInfo().getSSID();
            // An unset or empty mSsid lets every event through.
            if (mSsid != null && !mSsid.isEmpty() && !mSsid.equals(currentSsid))
                return;
            UdpMessageTool.getInstance().close();
            // Clearing mTimer lets the next status packet (NET_UDP_RECEIVE_MESSAGE_SUCCESS) restart
            // the control frames with fresh device settings.
            stopSendCommd();
            mSocketService = SocketService.getInstance();
            mSocketService.setContext(MasterVideoPlayerActivity.this);
            UdpMessageTool.getInstance().init(recHandler);
            Log.e(TAG, "onEventMainThread: " + mSocketService.mReadDone);
            mSocketService.sendMsg("CMD_RTP_TS_TRANS_START", false);
            mSocketService.sendMsg("CMD_GET_FIRMWARE_VERSION", false);
            mHandler.removeMessages(GET_VIDEO_RECORDING);
            mHandler.sendEmptyMessageDelayed(GET_VIDEO_RECORDING, 5000);
            if (m_objAV != null && m_objAV.API_Connect(ADDRESS) != 0) {
                m_objAV.API_Disconnect();
                m_objAV.API_Destroy();
                initAV();
                m_objAV.API_Connect(ADDRESS);
            }
        } else if ("connectmore".equals(event.message)) {
            Log.e(TAG, "onEventMainThread: 连接数大于1");
        } else if ("connectTimeOut8888".equals(event.message)) {
            Log.e(TAG, "onEventMainThread: 8888连接超时");
        }
    }

    /**
     * Reacts to connectivity changes: the first broadcast after registration is skipped, a return
     * to the device's Wi-Fi shows a reconnect prompt, and any other state stops recording,
     * disconnects the player and shows the disconnect dialog.
     */
    private class WifiStateBroadcase extends BroadcastReceiver {
        private AlertDialog mDisconnectDialog;
        boolean isFirstConnect = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (isFirstConnect) {
                    isFirstConnect = false;
                } else {
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                                //连接上了WiFi
                                if (NetUtils.isSunFlowerWifi(MyApplication.getContext())) {
                                    // The reconnect prompt appears only when NetUtils reports the
                                    // device's network; an open disconnect dialog is closed first.
                                    if (mDisconnectDialog != null && mDisconnectDialog.isShowing()) {
                                        mDisconnectDialog.dismiss();
                                    }
                                    DialogUtils.showAlert(MasterVideoPlayerActivity.this, getString(R.string.tips), getString(R.string.reconnect), getString(R.string.dialog_ok), null, null, null);
                                }
                            }
                        } else {
                            // Local recording through the player stops before it disconnects.
                            if (mIsRecording) {
                                if (m_objAV != null) {
                                    m_objAV.API_RecordStop();
                                }
                            }
                            if (m_objAV != null) {
                                m_objAV.API_Disconnect();
                            }
                            mDisconnectDialog = DialogUtils.showAlert(MasterVideoPlayerActivity.this, getString(R.string.tips), getString(R.string.wifi_disconnect), getString(R.string.dialog_ok), null, null, null);
                        }
                    }
                }

            }
        }
    }

}
