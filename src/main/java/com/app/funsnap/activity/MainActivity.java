/*
 * Runs the home screen. It finds the device by UDP broadcast on the local Wi-Fi and shows the
 * connection state on the connect button. onCreate builds the views, listeners and popup, sends a
 * first discovery, registers the network receiver, starts the update service and subscribes to
 * EventBus. onResume starts a shared one-second timer that calls sendUdp, and onStop cancels it.
 * sendUdp works on a worker thread: it binds the shared socket, sends CMD_DISCOVER, then starts
 * recUdp, which parses the reply into Constant.result, mSSID and Constant.wifiIsConnected.
 * EventBus messages set mIsOneDevice, and the connect button opens the player only when both flags
 * hold.
 */
package com.app.funsnap.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.app.funsnap.R;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.network.SocketService;
import com.app.funsnap.service.ArmUpdateIntentService;
import com.app.funsnap.utils.MyPreferenceManager;
import com.app.funsnap.utils.NetUtils;
import com.app.funsnap.utils.PermissionsChecker;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getName();
    /**
     * 退出时间
     */
    private long exitTime = 0;
    /**
     * 控件
     */
    private ImageView mIv_bg, mIv_pic, mIv_setting;
    /**
     * mBtn_guide and mBtn_connect come from the main layout in initView, while mBtn_back and
     * mBtn_gotoset come from the popup layout in initPopwindow; all four are routed to onClick.
     */
    private Button mBtn_guide, mBtn_connect, mBtn_gotoset, mBtn_back;
    private TextView mReal_name_registration;
    /**
     * popwindown
     */
    private PopupWindow mPopupWindow;
    /**
     * Inflated only when null, so repeated initPopwindow calls reuse the same popup content.
     */
    private View mContentView_popWindown;
    /**
     * 定时广播
     */
    private static Timer mBrocastTimer;
    /**
     * Static together with mBrocastTimer, so every instance checks and clears one shared pair;
     * startBrocastTimer only schedules when both are null, and stopBrocastTimer cancels and nulls
     * both.
     */
    public static TimerTask mBrocastTimerTask;
    /**
     * Set from SocketService.getInstance() when a discovery reply is parsed or when the connect
     * button asks for the client count; closed and nulled in onDestroy.
     */
    private SocketService mSocketService;
    /**
     * socket发送接受
     */
    private DatagramSocket udpSendSocket;
    /**
     * Each field is non-null while its thread runs and is reset to null at the end of run, so a
     * sendUdp or recUdp call during a run starts no second thread.
     */
    private Thread mSendUdpThread, mRecUdpThread;
    /**
     * 获取无线传输模块WIFI信息
     */
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    /**
     * Taken from the discovery reply: the text after "SID:" with its last three characters, the
     * "END" terminator, cut off.
     */
    private String mSSID;
    /**
     * 是否只有一台设备连接
     */
    public static boolean mIsOneDevice = false;
    /**
     * 是否点击了连接按钮
     */
    private boolean mIsClickConnectFlag;
    /**
     * Local port the discovery socket binds to; replies are read from this same socket.
     */
    private static final int UDP_PORT_RECEIVE = 18888;
    /**
     * Destination port of the CMD_DISCOVER broadcast packet.
     */
    private static final int UDP_PORT_SEND = 18889;
    /**
     * 网络状态监听广播
     */
    private IntentFilter mIntentFilter;
    /**
     * 权限
     */
    private static final int REQUEST_CODE = 0; // 请求码
    // 所需的全部权限
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.VIBRATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.KILL_BACKGROUND_PROCESSES,
            Manifest.permission.RESTART_PACKAGES,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };
    /**
     * Created at the end of onCreate; onResume, which runs after onCreate, is the first user.
     */
    private PermissionsChecker mPermissionsChecker; // 权限检测器

    /**
     * initView must run before initListener, which attaches listeners to its views, and
     * initListener must run before registerReceiver because it builds mIntentFilter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AutoLayoutConifg.getInstance().useDeviceSize().init(this);
        creatPath();
        MyApplication.getInstance().addActivity(this);
        initView();
        initListener();
        initPopwindow();
        // Sends one discovery at once, before the timer started in onResume takes over.
        sendUdp();
        // Unregistered in onDestroy; the filter holds the three actions added in initListener.
        registerReceiver(mReceiver, mIntentFilter); // WIFI状态变动广播
        initData();
        // Subscribes onEventMainThread; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // 创建权限检测器
        mPermissionsChecker = new PermissionsChecker(this);
    }

    /**
     * 启动固件更新服务
     */
    private void initData() {
        Intent intent1 = new Intent(MainActivity.this, ArmUpdateIntentService.class);
        startService(intent1);

    }

    /**
     * 缺少权限时, 进入权限配置页面
     */
    @Override
    protected void onResume() {
        super.onResume();
        // If any entry of PERMISSIONS is missing, the permission page opens with REQUEST_CODE; a
        // PERMISSIONS_DENIED result then finishes this activity in onActivityResult.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            startPermissionsActivity();
        }
        // Re-runs the folder check on every resume; creatPath toasts and returns if external
        // storage is not mounted.
        creatPath();
        //每秒发送和接收一次udp广播确定有没有连接
        if (mBrocastTimer == null && mBrocastTimerTask == null) {
            // The null check on both statics keeps a second resume from scheduling a second task;
            // onStop clears them, so the next resume restarts discovery.
            startBrocastTimer();
        }
    }

    /**
     * 取消一个wifi连接的定时器来判断连接状态
     */
    public static void stopBrocastTimer() {
        // A cancelled Timer cannot schedule again, so the field is nulled to make
        // startBrocastTimer build a fresh one next time.
        if (mBrocastTimer != null) {
            mBrocastTimer.cancel();
            mBrocastTimer.purge();
            mBrocastTimer = null;
        }
        if (mBrocastTimerTask != null) {
            mBrocastTimerTask.cancel();
            mBrocastTimerTask = null;
        }
    }

    /**
     * 开启timer判断UI状态一秒执行一次
     */

    private void startBrocastTimer() {
        // After stopBrocastTimer both fields are null, so a new Timer is always created here
        // rather than reusing a cancelled one.
        if (mBrocastTimer == null) {
            mBrocastTimer = new Timer();
        }
        if (mBrocastTimerTask == null) {
            // 定时器 广播
            mBrocastTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendUdp();
                }
            };
            // Zero delay, then every 1000 ms on the Timer thread; a tick that finds a send thread
            // still running starts nothing, so at most one discovery send is in flight.
            mBrocastTimer.schedule(mBrocastTimerTask, 0, 1000);
        }
    }

    /**
     * 给图片加动画正常的
     */
    private void startAnimator() {
        AnimationSet set = new AnimationSet(true);//声明一个AnimationSet对象
        // Scales mIv_bg from 1.0 to 1.2 on both axes around its centre (pivot 0.5, 0.5 relative to
        // itself).
        ScaleAnimation scale = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setRepeatCount(Animation.INFINITE); //重複 Animation.INFINITE(-1)：無限播放動畫 0：不重複 1：重複一次
        scale.setDuration(3000); //動畫3秒
        // REVERSE makes every other repeat play 1.2 back to 1.0, so with INFINITE repeats the
        // image grows and shrinks in 3-second steps without end.
        scale.setRepeatMode(Animation.REVERSE);
        set.addAnimation(scale);
        mIv_bg.startAnimation(set); //要執行的view.startAnimation(my_set)
    }

    /**
     * 处理设备连接状态消息，更新连接按钮
     */
    @Subscribe
    public void onEventMainThread(EventBusMessage message) {
        // Called with the saved "language" preference, default "auto", before any string below is
        // read.
        switchLanguage(MyPreferenceManager.getString("language", "auto"));
        // Only "connect8888" sets mIsOneDevice true; "connectmore", "connectTimeOut8888" and
        // "wifiDisconnected" all clear it, and any other message changes no state.
        if ("connect8888".equals(message.message)) {
            Log.e(TAG, "onEventMainThread: 888已连接MainActivity");
            mIsOneDevice = true;
            // With a plain @Subscribe the handler runs on the posting thread, so the button text
            // change is wrapped for the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtn_connect.setText(getString(R.string.start_fly));
                }
            });
        } else if ("connectmore".equals(message.message)) {
            mIsOneDevice = false;
            // The two-devices toast shows only after a connect press, and once per press, since
            // the flag is cleared right after.
            if (mIsClickConnectFlag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.two_devices), Toast.LENGTH_SHORT).show();
                    }
                });
                mIsClickConnectFlag = false;

            }
        } else if ("connectTimeOut8888".equals(message.message)) {//连接超时
            mIsOneDevice = false;
        } else if ("wifiDisconnected".equals(message.message)) {//wifi断开
            mIsOneDevice = false;
            mBtn_connect.setText(getString(R.string.connect));
            //每秒发送和接收一次udp广播确定有没有连接
            if (mBrocastTimer == null && mBrocastTimerTask == null) {
                startBrocastTimer();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //移除广播
        unregisterReceiver(mReceiver);
        // Clears the shared flags so a later home screen starts as not connected.
        Constant.wifiIsConnected = false;
        mIsOneDevice = false;
        // onStop has already stopped this screen's discovery timer; the shared timer may by now be a
        // newer home screen's (the restart after a language change), so it is left running.
        EventBus.getDefault().unregister(this);
        // Closes the socket service this screen obtained and drops the reference.
        if (mSocketService != null) {
            mSocketService.closeSocket();
            mSocketService = null;
        }

    }


    /**
     * 监听网络状态
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTIVITY_ACTION changes state; a connected, available Wi-Fi network starts
            // a discovery when NetUtils.isSunFlowerWifi accepts it and otherwise marks the device
            // not connected.
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // If the extra is absent this action changes nothing.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    //如果当前的网络连接成功并且网络连接可用
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED && networkInfo.isAvailable()) {
                        // A connected network of another type leaves Constant.wifiIsConnected
                        // unchanged.
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            //此处为判断是否有网络通信方法判断wifi的
                            if (NetUtils.isSunFlowerWifi(MyApplication.getContext())) {
                                Log.e(TAG, "onReceive:+进入wifi模块 ");
                                sendUdp();
                            } else {
                                //标记无人机并未连接
                                Constant.wifiIsConnected = false;
                            }
                        }

                    } else {
                        //标记无人机并未连接
                        Constant.wifiIsConnected = false;
                        //清空socket
                        if (mSocketService != null) {
                            // Any state other than connected and available also closes the socket
                            // service, but keeps the reference so later code can reuse the
                            // instance.
                            mSocketService.closeSocket();
                        }
                    }
                }

            }
            // Wi-Fi state changes are only logged, with a separate line for WIFI_STATE_DISABLING;
            // NETWORK_STATE_CHANGED_ACTION is in the filter but matches neither branch.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Defaults to 0 when the extra is missing, which falls through the switch.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.e("TAG", "wifiState:" + wifiState);
                switch (wifiState) {

                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.e(TAG, "onEventMainThread: WIFI_STATE_DISABLING");
                        break;

                }
            }
        }
    };

    /**
     * 初始化监听
     */
    private void initListener() {
        // Must exist before registerReceiver in onCreate, which is why initListener runs first
        // there.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mIv_pic.setOnClickListener(this);
        mIv_setting.setOnClickListener(this);
        mBtn_guide.setOnClickListener(this);
        mBtn_connect.setOnClickListener(this);
        String spannableTips = getString(R.string.spannable_tips);
        SpannableString spanString = new SpannableString(spannableTips);
        NoUnderLineSpan noUnderLineSpan = new NoUnderLineSpan(this, "https://uas.caac.gov.cn/login");
        // Makes characters 16 to 26 of the tips string clickable (end 27 is exclusive); every
        // translation of spannable_tips must be at least 27 characters long or setSpan throws.
        spanString.setSpan(noUnderLineSpan, 16, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mReal_name_registration.setText(spanString);
        // LinkMovementMethod routes taps on the span to NoUnderLineSpan.onClick.
        mReal_name_registration.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 无下划线的链接，点击后在WebViewActivity中打开
     */
    public static class NoUnderLineSpan extends URLSpan {
        /**
         * The span is built with the activity as context, so it holds that activity for as long as
         * the text keeps the span.
         */
        private Context mContext;
        private String url;

        public NoUnderLineSpan(Context context, String url) {
            super(url);
            mContext = context;
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link colour and underline; the next two lines then remove
            // the underline and set a fixed colour.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#00B2EE"));
        }

        /**
         * Overrides URLSpan's default handling, so the address opens in WebViewActivity inside the
         * app.
         */
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            // WebViewActivity reads the address from the WEB_URL extra.
            intent.putExtra(WebViewActivity.WEB_URL, url);
            mContext.startActivity(intent);

        }
    }

    /**
     * 实例化控件
     */
    private void initView() {
        // Each cast must match the view type declared in activity_main for that id.
        mIv_bg = (ImageView) findViewById(R.id.act_main_iv_bg);
        mIv_pic = (ImageView) findViewById(R.id.act_main_iv_pic);
        mIv_setting = (ImageView) findViewById(R.id.act_main_iv_setting);
        mBtn_guide = (Button) findViewById(R.id.act_main_btn_guide);
        mBtn_connect = (Button) findViewById(R.id.act_main_btn_connect);
        mReal_name_registration = (TextView) findViewById(R.id.act_main_tv_real_name_registration);

    }

    /**
     * 实例化popwindown
     */
    public void initPopwindow() {
        // May be called more than once: the content view and window are created once, while the
        // two buttons are looked up and given listeners on every call.
        if (mContentView_popWindown == null) {
            mContentView_popWindown = LayoutInflater.from(this).inflate(R.layout.layout_popwin, null);
        }
        mBtn_back = (Button) mContentView_popWindown.findViewById(R.id.act_popwindown_btn_back);
        mBtn_gotoset = (Button) mContentView_popWindown.findViewById(R.id.act_popwindown_btn_go_to_set);
        mBtn_back.setOnClickListener(this);
        mBtn_gotoset.setOnClickListener(this);
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mContentView_popWindown, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // With focus and outside touches off, key events stay with the activity, so back
            // presses still reach onKeyDown, which dismisses the popup.
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setFocusable(false);
        }
    }

    @Override
    protected void onStop() {
        // The timer fields are static, so this stops discovery shared by every instance, not only
        // this one.
        super.onStop();
        //进入后台停止广播
        stopBrocastTimer();

    }

    /**
     * 按钮监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_main_iv_pic://跳转到本地相册
                Intent intent_picture = new Intent(MainActivity.this, OutLocalPhoneActivity.class);
                startActivity(intent_picture);
                break;
            case R.id.act_main_iv_setting://跳转到设置
                Intent intent_set = new Intent(MainActivity.this, SettedActivity.class);
                startActivity(intent_set);
                break;
            case R.id.act_main_btn_guide://跳转到使用手册
                Intent intent_guide = new Intent(MainActivity.this, GuideActivity.class);
                startActivity(intent_guide);
                break;
            case R.id.act_main_btn_connect://跳转到图传页面
                Log.e(TAG, "onEventMainThread: Constant.wifiIsConnected=" + Constant.wifiIsConnected + "mIsOneDevice=" + mIsOneDevice);
                // Set before the checks so that a later "connectmore" event shows the two-devices
                // toast.
                mIsClickConnectFlag = true;

                switchLanguage(MyPreferenceManager.getString("language", "auto"));
                // Both flags set: open the player if its static mSsid is null, then stop
                // discovery. No Wi-Fi: show the popup. Wi-Fi but mIsOneDevice false: stop
                // discovery and send CMD_GET_LIVE_CLIENT_NUM through the socket service.
                if (Constant.wifiIsConnected && mIsOneDevice) {
                    if (MasterVideoPlayerActivity.mSsid == null) {
                        //已经连接无人机UI
                        Intent intent_player = new Intent(MainActivity.this, MasterVideoPlayerActivity.class);
                        startActivity(intent_player);
                        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                        // Resets the label so the button reads "connect" when this screen shows
                        // again.
                        mBtn_connect.setText(getString(R.string.connect));
                    }
                    stopBrocastTimer();
                } else if (!Constant.wifiIsConnected) {
                    // Compares the shown label with the connect string so the text is set only
                    // when it differs.
                    if (!mBtn_connect.getText().toString().equals(getString(R.string.connect))) {
                        mBtn_connect.setText(getString(R.string.connect));
                    }
                    //未连接UI
                    mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                } else if (Constant.wifiIsConnected && !mIsOneDevice) {
                    //已经连接但未确认为单台设备，重新查询连接的客户端数量
                    stopBrocastTimer();
                    Log.e(TAG, "onEventMainThread: 判断重连时是否执行");
                    mSocketService = SocketService.getInstance();
                    mSocketService.setContext(MainActivity.this);
                    mSocketService.sendMsg("CMD_GET_LIVE_CLIENT_NUM", false);
                }

                break;
            case R.id.act_popwindown_btn_back://退出popwindown
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                break;
            case R.id.act_popwindown_btn_go_to_set://跳转到WIFI设置
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_WIFI_SETTINGS);
                // Uses the same REQUEST_CODE as the permission page, so its result also passes
                // through the check in onActivityResult.
                startActivityForResult(intent, REQUEST_CODE);
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the permission page and the Wi-Fi settings screen use request code 0, so a result
        // code of 1 (PERMISSIONS_DENIED) from either of them closes this activity.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            finish();
        }
    }

    /**
     * 发送UDP包
     */
    public void sendUdp() {
        Log.d(TAG, "-----sendUdp");
        switchLanguage(MyPreferenceManager.getString("language", "auto"));
        // Only one send thread runs at a time; a call while one is running is dropped and the next
        // timer tick tries again.
        if (mSendUdpThread == null) {
            mSendUdpThread = new Thread() {
                @Override
                public void run() {
                    String BroadcastIP = null;
                    try {
                        // getBroadcast returns null when no interface matches, and a
                        // SocketException is only logged, which also leaves null.
                        BroadcastIP = getBroadcast();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "getBroadcast:" + BroadcastIP);

                    //界面导航显示
                    if (BroadcastIP == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBtn_connect.setText(getString(R.string.connect));
                            }
                        });
                    } else if (BroadcastIP.equals("")) {

                    }

                    InetAddress serverAddress = null;
                    try {
                        serverAddress = InetAddress.getByName(BroadcastIP);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Created lazily and reused across runs; setReuseAddress has to come
                        // before bind so port 18888 can be bound again after recUdp closes the
                        // socket.
                        if (udpSendSocket == null) {
                            //绑定端口更换端口可以隔离多用户连接
                            udpSendSocket = new DatagramSocket(null);
                            udpSendSocket.setReuseAddress(true);
                            udpSendSocket.bind(new InetSocketAddress(UDP_PORT_RECEIVE));
                            // receive in recUdp gives up after 2000 ms with a
                            // SocketTimeoutException.
                            udpSendSocket.setSoTimeout(2000);
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }

                    String discoverCmd = "CMD_DISCOVER";
                    // Payload is "CMD_DISCOVER" in the platform default charset, addressed to port
                    // 18889 at the broadcast address.
                    DatagramPacket sendPacket = new DatagramPacket(discoverCmd.getBytes(), discoverCmd.getBytes().length, serverAddress, UDP_PORT_SEND);

                    try {
                        Log.d(TAG, "udpSendSocket.send");
                        // The receive thread may null the field meanwhile (its timeout).
                        DatagramSocket socket = udpSendSocket;
                        if (socket != null)
                            socket.send(sendPacket);
                        // The receive thread starts after the send; if one from an earlier round
                        // is still waiting, no new one is created.
                        recUdp();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                    // Clearing the field lets the next sendUdp call start a new thread.
                    mSendUdpThread = null;
                }
            };
            mSendUdpThread.start();
        }
    }

    /**
     * 启动权限页结果
     */
    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    /**
     * 接收UDP包
     */
    public void recUdp() {
        Log.d(TAG, "recUdp");
        if (mRecUdpThread == null) {
            mRecUdpThread = new Thread() {
                @Override
                public void run() {
                    // Replies longer than 1024 bytes are cut to the buffer size.
                    byte[] buf = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        // Blocks for up to the 2000 ms timeout; the sender's address is stored in
                        // ConnectIP.IP.
                        if (udpSendSocket != null)
                            udpSendSocket.receive(packet);
                        InetAddress ip = packet.getAddress();
                        if (ip != null) {
                            ConnectIP.IP = ip.getHostAddress();
                        }

                        Log.e(TAG, "run: " + ConnectIP.IP);
                        Log.e(TAG, "ip:" + ip);
                        final String msg = new String(packet.getData(), 0, packet.getLength());
                        // Example: a reply "xWIFINAME:CamSID:1234END" splits on "WIFINAME:" to
                        // "CamSID:1234END", then on "SID:" to "Cam" and "1234END", giving
                        // Constant.result "Cam" and mSSID "1234". Replies not ending in "END"
                        // change no flags.
                        if (msg.endsWith("END")) {
                            String[] split = msg.split("WIFINAME:");
                            String[] result = split.length > 1 ? split[1].split("SID:") : new String[0];
                            // Rejects replies missing either marker or with nothing before "END";
                            // the thread field is cleared before the early return so later calls
                            // can start a new receive.
                            if (result.length < 2 || result[1].length() < 3) {
                                Log.w(TAG, "recUdp: unexpected message format");
                                mRecUdpThread = null;
                                return;
                            }
                            Constant.result = result[0];
                            mSSID = result[1].substring(0, result[1].length() - 3);

                            Log.d(TAG, "设备信息：WIFINAME:" + Constant.result + "SSID：" + mSSID + "First:");
                            //判断信息正确给UIconnect按钮赋值
                            if (Constant.result != null) {
                                // A parsed reply marks Wi-Fi connected; the button shows start_fly
                                // only if an earlier "connect8888" event already set mIsOneDevice,
                                // else "connect".
                                Constant.wifiIsConnected = true;
                                if (Constant.wifiIsConnected && mIsOneDevice) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBtn_connect.setText(getString(R.string.start_fly));
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBtn_connect.setText(getString(R.string.connect));
                                        }
                                    });
                                }
                                // Gets the socket service singleton with this activity as context,
                                // which the connect button later uses for the client-count query.
                                mSocketService = SocketService.getInstance();
                                mSocketService.setContext(MainActivity.this);
                            } else {
                                Constant.wifiIsConnected = false;
                            }
                        }

                    } catch (SocketTimeoutException e) {
                        // No reply within 2 s, or any other I/O error, marks the device not
                        // connected and closes the socket, so the next sendUdp binds a fresh one.
                        e.printStackTrace();
                        Constant.wifiIsConnected = false;
                        udpSendSocket.close();
                        udpSendSocket = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Constant.wifiIsConnected = false;
                        udpSendSocket.close();
                        udpSendSocket = null;
                    }

                    // Clearing the field lets the next sendUdp round start a new receive thread.
                    mRecUdpThread = null;

                }
            };
            mRecUdpThread.start();
        }
    }

    /**
     * Returns the broadcast address of the first non-loopback interface address whose broadcast
     * starts with "192.168.100", or null if none matches.
     */
    public static String getBroadcast() throws SocketException {
        System.setProperty("java.net.preferIPv4Stack", "true");
        for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
            NetworkInterface ni = niEnum.nextElement();
            if (!ni.isLoopback()) {
                for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                    // Interface addresses without a broadcast address, such as IPv6 ones, are
                    // skipped.
                    if (interfaceAddress.getBroadcast() == null) {
                        continue;
                    }
                    if (interfaceAddress.getBroadcast().toString().substring(1).startsWith("192.168.100")) {
                        return interfaceAddress.getBroadcast().toString().substring(1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 创建文件夹
     */
    private void creatPath() {
        //根目录
        String path = Environment.getExternalStorageDirectory() + File.separator + "FwCamera" + File.separator;
        // Three subfolders under the root FwCamera folder on external storage.
        String fwPhotolPath = path + "FwPhoto" + File.separator;
        String fwVideoPath = path + "FwVideo" + File.separator;
        String fwCachePath = path + "FwCache" + File.separator;

        // check sdcard available or not
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // was not mounted
            Toast.makeText(MainActivity.this, getString(R.string.creat_folder_failed_msg), Toast.LENGTH_SHORT).show();
            // With storage not mounted, a toast is shown and no folder is created.
            return;
        }

        File dir = new File(path);
        // mkdir creates only the last path level, so the root must exist before the subfolders are
        // made.
        if (!dir.exists()) {
            dir.mkdir();
        }

        // if Folder not exists create folder
        File dir0 = new File(fwPhotolPath);
        File dir1 = new File(fwVideoPath);
        File dir2 = new File(fwCachePath);

        // Returns early when all three exist; otherwise each mkdir is called, which does nothing
        // for one that already exists.
        if (dir0.exists() && dir1.exists() && dir2.exists()) {
            return;
        }
        // create dir
        dir0.mkdir();
        dir1.mkdir();
        dir2.mkdir();
    }

    /**
     * 监听返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back key event, down or up, dismisses the popup.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        //双击退出程序
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // exitTime starts at 0, so the first press always toasts. Example: a press at 10000 ms
            // toasts, one at 11500 (1500 ≤ 2000) finishes, but one at 12500 toasts again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.please_click_again), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Back down events are consumed here, so the default back handling never runs for
            // them.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
