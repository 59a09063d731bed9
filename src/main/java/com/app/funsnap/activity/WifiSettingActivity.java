/*
 * Lets the user change a device's access-point name and password and its Wi-Fi channel over the
 * shared SocketService connection. Tapping either main row opens a popup. The name popup sends
 * CMD_GETWIFI and, after a confirm dialog, a CMD_SETWIFIWIFINAME command. The channel popup checks
 * the firmware version passed in the intent and, after a confirm dialog, sends one of three fixed
 * CMD_SETWIFICHANNEL commands. Replies arrive as local broadcasts with action
 * ACTION_WIFI_SETTING_ACTIVITY; dealSocketRevMsg classifies them by prefix and hands them to
 * mHandler, which fills the name field, highlights the current channel, or reports the set result
 * and closes the socket.
 */
package com.app.funsnap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.app.funsnap.R;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.network.SocketService;
import com.app.funsnap.utils.DialogUtils;
import com.app.funsnap.utils.VersionContrl;
import com.zhy.autolayout.AutoRelativeLayout;

/**
 * Wifi 设置界面
 */

public class WifiSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = WifiSettingActivity.class.getCanonicalName();

    private ImageView mArrow_back;
    private AutoRelativeLayout mAl_update_password;
    private AutoRelativeLayout mAl_wifi_band;

    private PopupWindow mWifiPopupWindow;
    private View mContentView_wifiPopWindown;
    private Button mBtn_commit;
    private EditText mEdittext_devicename;
    private EditText mEdittext_password;
    /**
     * Shared connection used for every command. It is set to null after a channel set result, so
     * each send checks for null, and onResume and the row clicks fetch the instance again.
     */
    private SocketService mSocketService = SocketService.getInstance();
    /**
     * Firmware version from the deviceVersion intent extra. It is null when the extra is missing,
     * and then every channel option shows lost_get_firVersion and closes the popup.
     */
    private String mDeviceArmVersion;

    /**
     * Reply prefixes matched with startsWith in dealSocketRevMsg. None of the four is a prefix of
     * another, so the order of the checks does not change which one matches.
     */
    public static final String CMD_WIFI_INFOWIFINAME = "CMD_WIFI_INFOWIFINAME";
    public static final String WIFIMODE = "WIFIMODE";
    public static final String CMD_SETWIFICHANNEL_PARAM_SUCCESS = "CMD_SETWIFICHANNEL_PARAM_SUCCESS";
    public static final String CMD_SETWIFICHANNEL_PARAM_ERROR = "CMD_SETWIFICHANNEL_PARAM_ERROR";
    /**
     * Handler message codes. A reply that matches no prefix keeps the default what of 0, which no
     * case in mHandler handles, so it is dropped.
     */
    private final int MSG_CMD_WIFI_INFOWIFINAME = 25;
    private final int MSG_WIFIMODE = 26;
    private final int MSG_SETWIFICHANNEL_PARAM_SUCCESS = 27;
    private final int MSG_SETWIFICHANNEL_PARAM_ERROR = 28;
    /**
     * Channel popup and its three options. closeWifiFreqPopupWindow sets the popup to null, so
     * initWifiFreqWindown is run again before each showing.
     */
    private PopupWindow mWifiFreqPopupWindow;
    private View mContent_wifiFreq;
    private TextView mWifi_52;
    private TextView mWifi_58;
    private TextView mWifi_6;
    private TextView mTv_current_freq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView; calling it after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wifi_setting);
        getSupportActionBar().hide();

        // Order matters here. The receiver is registered before any request is sent, views are
        // found before initListener attaches to them, and both popups exist before a click can
        // show them.
        initIntent();
        initView();
        initListener();
        initWifiPopwindow();
        initWifiFreqWindown();
        // Asks for the current channel so the WIFIMODE reply can mark it. onResume sends the same
        // request right after, so a first launch sends it twice.
        mSocketService.sendMsg("CMD_GETWIFICHANNEL", false);
    }

    private void initIntent() {
//        1.获取广播名称
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_WIFI_SETTING_ACTIVITY");
//        注册本地广播
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
        // getStringExtra returns null when the extra is absent; the channel options test for this.
        mDeviceArmVersion = getIntent().getStringExtra("deviceVersion");
        mSocketService.setContext(this);
    }

    private void initListener() {
        mArrow_back.setOnClickListener(this);
        mAl_update_password.setOnClickListener(this);
        mAl_wifi_band.setOnClickListener(this);
    }

    private void initView() {
        mArrow_back = (ImageView) findViewById(R.id.act_wifi_settings_arrow_back);
        mAl_update_password = (AutoRelativeLayout) findViewById(R.id.act_wifi_settings_wifi_update_password);
        mAl_wifi_band = (AutoRelativeLayout) findViewById(R.id.act_wifi_settings_wifi_band);
        mTv_current_freq = (TextView) findViewById(R.id.act_wifi_settings_tv_current_freq);
    }

    @Override
    public void onClick(View v) {
        // One listener serves the main rows, the popup commit button and the three channel
        // options, so every id is routed through this switch.
        switch (v.getId()) {
            case R.id.act_wifi_settings_arrow_back:
                finish();
                break;
            case R.id.act_wifi_settings_wifi_update_password:
                // The reference is null after a channel set result closed the socket, so the
                // instance is fetched again before sending.
                if (mSocketService == null) {
                    mSocketService = SocketService.getInstance();
                    mSocketService.setContext(this);
                }
                // Without Constant.wifiIsConnected only a toast is shown and the popup stays
                // closed.
                if (Constant.wifiIsConnected) {
                    // The CMD_WIFI_INFOWIFINAME reply fills mEdittext_devicename through
                    // parseWifiMsg, after the popup below is already showing.
                    if (mSocketService != null)
                        mSocketService.sendMsg("CMD_GETWIFI", false);
                    mWifiPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                } else {
                    showToast(R.string.no_connect_device);
                }
                break;
            case R.id.layout_wifi_popwin_btn_commit:
                final String ap_set_msg = getString(R.string.ap_set_msg);
                // The password must be 8 to 16 characters inclusive. For example, 7 characters
                // shows ap_set_msg, while 8 or 16 go on to the confirm dialog.
                if (mEdittext_devicename.length() >= 0 && mEdittext_password.getText().toString().length() >= 8
                        && mEdittext_password.getText().toString().length() <= 16) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Shows the new name and password in plain text, on separate lines split by
                    // CRLF, for the user to confirm.
                    builder.setMessage(getString(R.string.ensure_change_devicespwd) + "\r\n" + getString(R.string.devices) + mEdittext_devicename.getText().toString()
                            + "\r\n" + getString(R.string.pwd) + mEdittext_password.getText().toString());
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mSocketService != null) {
                                // Name and password are joined with only the PASSWD: marker
                                // between them. For example, name cam1 and password 12345678 give
                                // CMD_SETWIFIWIFINAME:cam1PASSWD:12345678.
                                mSocketService.sendMsg("CMD_SETWIFIWIFINAME:" + mEdittext_devicename.getText().toString() + "PASSWD:" + mEdittext_password.getText().toString(), false);
                            }
                            if (mWifiPopupWindow != null)
                                mWifiPopupWindow.dismiss();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes both the popup and the dialog, so a new attempt starts
                            // from the row click again.
                            if (mWifiPopupWindow != null)
                                mWifiPopupWindow.dismiss();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    Toast.makeText(this, ap_set_msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.act_wifi_settings_wifi_band:
                Log.e(TAG, "onClick: " + mWifiFreqPopupWindow);
                if (mSocketService == null) {
                    mSocketService = SocketService.getInstance();
                    mSocketService.setContext(this);
                }
                // Rebuilds the PopupWindow if closeWifiFreqPopupWindow set it to null. The
                // inflated content is kept and the option listeners are bound again.
                initWifiFreqWindown();
                // The isShowing check stops the same popup from being shown twice.
                if (mWifiFreqPopupWindow != null && !mWifiFreqPopupWindow.isShowing())
                    mWifiFreqPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.act_setted_tv_52:
                // All three channel options run the same version gate and differ only in the
                // confirm dialog they open.
                if (mDeviceArmVersion != null) {
                    // The static flag is cleared before the comparison so that a true left over
                    // from an earlier check is not reused; the branch below reads it after the
                    // call.
                    Constant.flyDeviceVersionUpEqualAppointVersion = false;
                    VersionContrl.compareFlyVersionIsUpEqualAppointVersion(mDeviceArmVersion, 65);
                    final boolean is24G = VersionContrl.compareArmVersionIsLowAppointVersion(mDeviceArmVersion, "fir=V0.5_180825");
                    // Proceeds only with a non-empty version, a false result from the second
                    // comparison and the flag set. Otherwise low_24 is shown and the popup stays
                    // open, whereas a null version closes it.
                    if (!mDeviceArmVersion.isEmpty() && !is24G && Constant.flyDeviceVersionUpEqualAppointVersion) {
                        restore52();
                        closeWifiFreqPopupWindow();
                    } else
                        Toast.makeText(this, getString(R.string.low_24), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.lost_get_firVersion), Toast.LENGTH_SHORT).show();
                    closeWifiFreqPopupWindow();
                }
                break;
            case R.id.act_setted_tv_58:
                // Same gate as the first option; on success it opens the restore58 dialog.
                if (mDeviceArmVersion != null) {
                    Constant.flyDeviceVersionUpEqualAppointVersion = false;
                    VersionContrl.compareFlyVersionIsUpEqualAppointVersion(mDeviceArmVersion, 65);
                    final boolean is24G2 = VersionContrl.compareArmVersionIsLowAppointVersion(mDeviceArmVersion, "fir=V0.5_180825");
                    if (!mDeviceArmVersion.isEmpty() && !is24G2 && Constant.flyDeviceVersionUpEqualAppointVersion) {
                        restore58();
                        closeWifiFreqPopupWindow();
                    } else
                        Toast.makeText(this, getString(R.string.low_24), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.lost_get_firVersion), Toast.LENGTH_SHORT).show();
                    closeWifiFreqPopupWindow();
                }
                break;
            case R.id.act_setted_tv_6:
                // Same gate again; on success it opens the restore24 dialog.
                if (mDeviceArmVersion != null) {
                    Constant.flyDeviceVersionUpEqualAppointVersion = false;
                    VersionContrl.compareFlyVersionIsUpEqualAppointVersion(mDeviceArmVersion, 65);
                    final boolean is24G3 = VersionContrl.compareArmVersionIsLowAppointVersion(mDeviceArmVersion, "fir=V0.5_180825");
                    if (!mDeviceArmVersion.isEmpty() && !is24G3 && Constant.flyDeviceVersionUpEqualAppointVersion) {
                        restore24();
                        closeWifiFreqPopupWindow();
                    } else
                        Toast.makeText(this, getString(R.string.low_24), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.lost_get_firVersion), Toast.LENGTH_SHORT).show();
                    closeWifiFreqPopupWindow();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: mSocketService==" + mSocketService);
        // Fetched again on every resume because mHandler may have set the reference to null. The
        // channel is also re-requested so the highlight matches the device after returning.
        mSocketService = SocketService.getInstance();
        mSocketService.setContext(this);
        mSocketService.sendMsg("CMD_GETWIFICHANNEL", false);
    }

    public void initWifiPopwindow() {

        // The content view is inflated once and reused. The lookups and listener binding below run
        // on every call and bind the same views.
        if (mContentView_wifiPopWindown == null) {
            mContentView_wifiPopWindown = LayoutInflater.from(this).inflate(R.layout.layout_popwin_wifi, null);
        }
        mBtn_commit = (Button) mContentView_wifiPopWindown.findViewById(R.id.layout_wifi_popwin_btn_commit);
        mEdittext_devicename = (EditText) mContentView_wifiPopWindown.findViewById(R.id.layout_wifi_popwin_edittext_devicename);
        mEdittext_password = (EditText) mContentView_wifiPopWindown.findViewById(R.id.layout_wifi_popwin_edittext_password);

        if (mWifiPopupWindow == null) {
            // Fixed size of 1000 by 800 pixels. It is focusable so the EditTexts can take input,
            // and ADJUST_RESIZE makes the window resize for the soft keyboard.
            mWifiPopupWindow = new PopupWindow(mContentView_wifiPopWindown, 1000, 800);
            mWifiPopupWindow.setOutsideTouchable(true);
            mWifiPopupWindow.setFocusable(true);
            mWifiPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // The commit button is routed to onClick under layout_wifi_popwin_btn_commit.
        mBtn_commit.setOnClickListener(this);
    }

    private void initWifiFreqWindown() {
        if (mContent_wifiFreq == null) {
            mContent_wifiFreq = LayoutInflater.from(this).inflate(R.layout.layout_popwin_wifi_freq, null);
        }
        mWifi_52 = (TextView) mContent_wifiFreq.findViewById(R.id.act_setted_tv_52);
        mWifi_58 = (TextView) mContent_wifiFreq.findViewById(R.id.act_setted_tv_58);
        mWifi_6 = (TextView) mContent_wifiFreq.findViewById(R.id.act_setted_tv_6);

        // The PopupWindow is created only when none exists, for example after
        // closeWifiFreqPopupWindow.
        if (mWifiFreqPopupWindow == null) {
            mWifiFreqPopupWindow = new PopupWindow(mContent_wifiFreq, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Sized from the stored screen dimensions, which replace the WRAP_CONTENT given to the
            // constructor. For example, WIDTH 1920 and HEIGHT 1080 give 768 by 648 pixels.
            mWifiFreqPopupWindow.setWidth(Constant.WIDTH * 2 / 5);
            mWifiFreqPopupWindow.setHeight(Constant.HEIGHT * 3 / 5);
            // Touches outside the popup do not dismiss it; the options and the set replies close
            // it.
            mWifiFreqPopupWindow.setOutsideTouchable(false);
            mWifiFreqPopupWindow.setFocusable(true);
        }

        mWifi_52.setOnClickListener(this);
        mWifi_58.setOnClickListener(this);
        mWifi_6.setOnClickListener(this);
    }

    /**
     * Receives the forwarded socket replies; the reply text is carried in the msg extra.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_WIFI_SETTING_ACTIVITY".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                // A missing msg extra would be null, and startsWith in dealSocketRevMsg would then
                // throw.
                dealSocketRevMsg(msg);
            }
        }
    };

    private void dealSocketRevMsg(String msg) {
        // A new Message is built for each reply, and the raw text goes in obj for the handler to
        // parse.
        Message message = new Message();
        if (msg.startsWith(CMD_WIFI_INFOWIFINAME)) {
            message.what = MSG_CMD_WIFI_INFOWIFINAME;
        } else if (msg.startsWith(WIFIMODE)) {
            message.what = MSG_WIFIMODE;
        } else if (msg.startsWith(CMD_SETWIFICHANNEL_PARAM_SUCCESS)) {
            message.what = MSG_SETWIFICHANNEL_PARAM_SUCCESS;
        } else if (msg.startsWith(CMD_SETWIFICHANNEL_PARAM_ERROR)) {
            message.what = MSG_SETWIFICHANNEL_PARAM_ERROR;
        }
        message.obj = msg;
        // Posting through mHandler moves the UI updates onto the thread that built the activity.
        mHandler.sendMessage(message);
    }

    /**
     * Bound to the looper of the thread that created the activity. Each case treats msg.obj as the
     * full reply string.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CMD_WIFI_INFOWIFINAME: {
                    parseWifiMsg(msg);
                    break;
                }
                case MSG_WIFIMODE: {
                    // 153, 40 and 6 are the WIFI_CHANNEL values that restore58, restore52 and
                    // restore24 send. Each one turns its option green (#19bb04), sets the others
                    // white and updates the label. Any other value, including 0 or -1, changes
                    // nothing.
                    int i = dealWiFiChannel(msg.obj.toString());
                    if (i == 153) {
                        mWifi_58.setBackgroundColor(Color.parseColor("#19bb04"));
                        mWifi_52.setBackgroundColor(Color.parseColor("#ffffff"));
                        mWifi_6.setBackgroundColor(Color.parseColor("#ffffff"));
                        if (mTv_current_freq != null)
                            mTv_current_freq.setText(getString(R.string.wifi_58));
                    } else if (i == 40) {
                        mWifi_58.setBackgroundColor(Color.parseColor("#ffffff"));
                        mWifi_52.setBackgroundColor(Color.parseColor("#19bb04"));
                        mWifi_6.setBackgroundColor(Color.parseColor("#ffffff"));
                        if (mTv_current_freq != null)
                            mTv_current_freq.setText(getString(R.string.wifi_52));
                    } else if (i == 6) {
                        mWifi_58.setBackgroundColor(Color.parseColor("#ffffff"));
                        mWifi_52.setBackgroundColor(Color.parseColor("#ffffff"));
                        mWifi_6.setBackgroundColor(Color.parseColor("#19bb04"));
                        if (mTv_current_freq != null)
                            mTv_current_freq.setText(getString(R.string.wifi_6));
                    }
                    Log.e(TAG, "handleMessage: i=" + i);
                    break;
                }
                case MSG_SETWIFICHANNEL_PARAM_SUCCESS: {
                    // Success and error both close the popup and the socket and set the reference
                    // to null. Later sends are then skipped until onResume or a row click fetches
                    // the instance again.
                    if (mWifiFreqPopupWindow != null && mWifiFreqPopupWindow.isShowing()) {
                        mWifiFreqPopupWindow.dismiss();
                    }
                    Toast.makeText(WifiSettingActivity.this, getString(R.string.wifi_channel_setted_success), Toast.LENGTH_SHORT).show();
                    if (mSocketService != null) {
                        mSocketService.closeSocket();
                        mSocketService = null;
                    }
                    break;
                }
                case MSG_SETWIFICHANNEL_PARAM_ERROR: {
                    // Same cleanup as the success case; only the toast text differs.
                    if (mWifiFreqPopupWindow != null && mWifiFreqPopupWindow.isShowing()) {
                        mWifiFreqPopupWindow.dismiss();
                    }
                    Toast.makeText(WifiSettingActivity.this, getString(R.string.wifi_channel_setted_failed), Toast.LENGTH_SHORT).show();
                    if (mSocketService != null) {
                        mSocketService.closeSocket();
                        mSocketService = null;
                    }
                    break;
                }

            }
        }
    };

    /**
     * 接收到wifi通道数据
     *
     * @param msg
     */
    private int dealWiFiChannel(String msg) {
        // Returns 0 when the marker is missing and -1 for an empty string. Example:
        // WIFIMODE:2WIFI_CHANNEL:153END splits into WIFIMODE:2 and 153END; the first E is at index
        // 3, so 153 is parsed. If the marker appears twice, the split gives three parts and the
        // result is 0.
        int channel = 0;
        if (msg != null && msg.isEmpty()) {
            channel = -1;
        }
        String[] splitMsg = msg.split("WIFI_CHANNEL:");
        if (splitMsg.length == 2) {
            String msg1 = splitMsg[1];
            // The text before the first E must be digits, or parseInt throws. If there is no E,
            // indexOf returns -1 and substring throws.
            channel = Integer.parseInt(msg1.substring(0, msg1.indexOf("E")));
        }
        return channel;
    }

    /**
     * 接收到wifi消息，将ssid设置到输入框
     *
     * @param msg
     */
    private void parseWifiMsg(Message msg) {
        // Example: CMD_WIFI_INFOWIFINAME:cam1WIFIPASSWORD:12345678MODE:2END splits into
        // CMD_WIFI_INFOWIFINAME:cam1 and 12345678MODE:2END. The name is the text between the first
        // and second colon, cam1, so a name that contains a colon is cut off at it.
        String wifiInfo = msg.obj.toString();
        String[] split = wifiInfo.split("WIFIPASSWORD:");
        String[] SSISplit = split[0].split(":");
        String ApName = SSISplit[1];
        Log.d(TAG, "ApName:" + ApName);

        String[] apPasswordSplit = split[1].split("MODE:");

        // Drops the last three characters, so 2END gives 2; the mode is only logged. If the
        // WIFIPASSWORD: or MODE: marker is missing, there are too few parts and the indexing
        // throws.
        String mode = apPasswordSplit[1].substring(0, apPasswordSplit[1].length() - 3);
        Log.d(TAG, "MODE:" + mode); // MODE:内容
        // Only the name is put into the form; the password field is left for the user to fill in.
        mEdittext_devicename.setText(ApName);
    }

    /**
     * 恢复52频道
     */
    private void restore52() {
        // Confirm dialog from DialogUtils. btn_comfirm sends the fixed channel-40 command, whose
        // WIFI_CHANNEL value mHandler later matches to the mWifi_52 option.
        new DialogUtils().showAlert(this, getString(R.string.recovery_wifi52), new DialogUtils.ClickListener() {
            public void onClick(android.app.AlertDialog dialog, View view) {
                switch (view.getId()) {
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_comfirm:
                        if (mSocketService != null) {
                            // Skipped when an earlier set result has set the reference to null.
                            mSocketService.sendMsg("CMD_SETWIFICHANNEL:WIFIMODE:2WIFI_CHANNEL:40END", false);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * 恢复58频道
     */
    private void restore58() {
        // Works like restore52 but uses channel 153, which mHandler maps to the mWifi_58 option.
        new DialogUtils().showAlert(this, getString(R.string.recovery_wifi58), new DialogUtils.ClickListener() {
            public void onClick(android.app.AlertDialog dialog, View view) {
                switch (view.getId()) {
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_comfirm:
                        if (mSocketService != null) {
                            mSocketService.sendMsg("CMD_SETWIFICHANNEL:WIFIMODE:2WIFI_CHANNEL:153END", false);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * 恢复6频道
     */
    private void restore24() {
        new DialogUtils().showAlert(this, getString(R.string.recovery_wifi24), new DialogUtils.ClickListener() {
            public void onClick(android.app.AlertDialog dialog, View view) {
                switch (view.getId()) {
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_comfirm:
                        if (mSocketService != null) {
                            // Unlike the other two commands, this one uses WIFIMODE:1 instead of
                            // 2, with channel 6.
                            mSocketService.sendMsg("CMD_SETWIFICHANNEL:WIFIMODE:1WIFI_CHANNEL:6END", false);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * Setting the popup to null after dismissing it makes initWifiFreqWindown build a new
     * PopupWindow on the next band-row click. When the popup is not showing, the reference is
     * kept.
     */
    private void closeWifiFreqPopupWindow() {
        if (mWifiFreqPopupWindow != null && mWifiFreqPopupWindow.isShowing()) {
            mWifiFreqPopupWindow.dismiss();
            mWifiFreqPopupWindow = null;
        }
    }

    /**
     * 添加阴影背景
     */
    private void addAlphaforWindown() {
        // Dims the whole activity window to 70% opacity through the window's alpha attribute.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in initIntent, so broadcasts no longer reach the
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
