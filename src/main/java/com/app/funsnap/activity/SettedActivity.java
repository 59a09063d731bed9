/*
 * Runs the device settings screen. It asks a connected device, over the shared SocketService, for
 * its firmware version, serial number, settings, battery and flight state, and it sends setting,
 * SD-format, factory-reset, Wi-Fi and language changes. Replies arrive as local broadcasts.
 * dealSocketRevMsg maps each reply by its prefix to a what-code, and mHandler then parses it and
 * updates the UI on the main thread. A firmware upgrade is a handshake: a CRC command, a device
 * acknowledgement, a raw file stream over a second socket on a worker thread, and then device
 * status replies that can chain a fly-control upgrade into an ARM upgrade. Flags in Constant and
 * the mUpdateFirmware field carry state between these steps.
 */
package com.app.funsnap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.app.funsnap.R;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.base.UpdateConfig;
import com.app.funsnap.base.UpdateHelper;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.interfacer.UpdateListener;
import com.app.funsnap.network.SocketService;
import com.app.funsnap.type.UpdateType;
import com.app.funsnap.utils.AppManager;
import com.app.funsnap.utils.CRC;
import com.app.funsnap.utils.DialogUtils;
import com.app.funsnap.utils.FileUtils;
import com.app.funsnap.utils.MyPreferenceManager;
import com.app.funsnap.utils.SharePreferenceUtils;
import com.app.funsnap.utils.VersionContrl;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the one click listener for screen rows, popup views and language radio buttons, so
 * onClick tells them apart by view id. Ids from several inflated layouts share that single switch.
 */
public class SettedActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SettedActivity";
    private TextView mSd_formate;
    private TextView mWifi_setting;
    /**
     * Built lazily by initWifiFreqWindown. closeWifiFreqPopupWindow sets it back to null, so the
     * next call builds a new popup.
     */
    private PopupWindow mWifiFreqPopupWindow;
    private TextView mTv_serial_num;
    private TextView mUploading_txt;
    private ProgressBar mProgressBar;
    private TextView mTv_frequency_60;
    private TextView mTv_frequency_50;
    private TextView mFrequency_txt;
    /**
     * Time of the last accepted firmware-update click. Clicks within 800 ms of it are ignored.
     */
    private long mLastVersionMillis;

    /**
     * Reply prefixes that dealSocketRevMsg matches with startsWith. showVersion also splits the
     * version reply on the ARM tag.
     */
    public static final String CMD_VERSION_INFOVERSIONNAME = "ARM_FIRMWARE_VERSION";

    public static final String CMD_ACK_FLYCTL_STATE = "FLYCTL_FLY_STATE";        //A6回复--飞控飞行状态

    public static final String CMD_ACK_GET_ARGSETTING = "CMD_ACK_GET_ARGSETTING";//A6回复--所有参数设置状态

    public static final String CMD_GET_ACK_FORMAT_STATUS = "CMD_GET_ACK_FORMAT_STATUS";//A6回复--SD卡格式化状态

    public static final String CMD_FLYCTL_UPDATE_STATE = "FLYCTL_UPDATE_STATE";              //a6回复--升级飞控状态

    public static final String CMD_OTA_UPLOAD = "CMD_ACK_OTA_Upload";

    public static final String FLYCTL_POWER = "FLYCTL_POWER";  // a6上传电池电量

    public static final String SERIAL_NUM = "SERIAL_NUM";              //a6回复--获取的编号
    /**
     * Raw version reply last received. The Wi-Fi settings row stays blocked until this is
     * non-empty, and then passes it to WifiSettingActivity.
     */
    private String mDeviceArmVersion;
    /**
     * Combined text built by showVersion: ARM version, then '_F_', then fly version. It is passed
     * to SerialActivity and stays null until the first version reply that parses.
     */
    private String mFirmware_version;
    /**
     * Set by the firmware-update row before its connection check. While it is set, version replies
     * lead on to the update prompts instead of only showing the version. Nothing in this class
     * clears it again.
     */
    private boolean mArmUpdateIsClickFlag;

    /**
     * Time of the last accepted frequency click. A second click within 2000 ms shows a toast
     * instead of the popup.
     */
    private long mLastFrequencyMillis;


    /**
     * Created on the main thread while the activity is constructed, so it binds to the main
     * looper. Both the broadcast receiver and the upload worker threads feed it, which keeps every
     * dialog and view change on that thread. Most cases expect msg.obj to hold the raw reply
     * string set by dealSocketRevMsg; the two fault codes from the upload threads arrive empty.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Replies that match no known prefix land here and are dropped.
                case MSG_LOAD_FINISH:
                    break;
                // The device accepted the ARM CRC command, so the file stream starts on a worker
                // thread. The text is set before the dialog is built because showUploadingDialog
                // reads it while building.
                case MSG_FIRMWARE_UPDATE_START:
                    firmware_update();
                    setUploadingTxtString(getString(R.string.armloading));
                    showUploadingDialog();
                    break;
                // The upload is complete. dealSocketRevMsg has already sent the apply command
                // before this case runs.
                case MSG_FIRMWARE_UPDATE_FINISH:
                    closeUploadingDialog();
                    mProgressBar.setVisibility(View.GONE);
                    firmware_update_finish();
                    break;
                case MSG_FIRMWARE_UPDATE_FAULT:
                    closeUploadingDialog();
                    firmware_update_fault();
                    break;

                // The version compare and the red dot run for every version reply, including the
                // automatic one queued by ISTIME. The badge therefore tracks newer versions even
                // when the user asked for no update.
                case MSG_LOAD_VERSION:
                    Log.e(TAG, "handleMessage:== " + msg.obj);
                    mDeviceArmVersion = msg.obj.toString();
                    VersionContrl.compareArmVersion(mDeviceArmVersion, SettedActivity.this);

                    showRedDot();

                    // The update prompts appear only when the reply was requested by the update
                    // row and no upload is running. Otherwise the version is only displayed.
                    if (mArmUpdateIsClickFlag && !mUpdateFirmware) {
                        showVersion(msg.obj.toString());

                        // When the fly code is flagged incomplete, the fly flag is forced on, so
                        // FlyVersionUpdate runs without the battery check.
                        if (Constant.fly_code_incomplete == 1) {

                            Constant.flyNewVersionFlag = true;

                            if (Constant.flyNewVersionFlag) {
                                FlyVersionUpdate();
                            } else if (Constant.armNewVersionFlag) {
                                armVersionUpdate();
                            }
                        } else {
                            // Otherwise the battery must be at least 50 percent: at 49 the warning
                            // shows, at 50 the update goes on. When both images are newer,
                            // fly-control is offered before ARM.
                            if (Constant.batteryPrecent >= 50) {
                                if (Constant.flyNewVersionFlag) {
                                    FlyVersionUpdate();
                                } else if (Constant.armNewVersionFlag) {
                                    armVersionUpdate();
                                }
                            } else {
                                DialogUtils.showPrompt(SettedActivity.this, getString(R.string.battery_warning));
                            }
                        }

                        // This runs after either branch. When neither flag is set, the user is
                        // told the version is current, even after the battery warning.
                        if (!Constant.flyNewVersionFlag && !Constant.armNewVersionFlag) {
                            DialogUtils.showPrompt(SettedActivity.this, getString(R.string.islastestversion));
                        }
                    } else {
                        showVersion(msg.obj.toString());
                    }
                    break;
                // The device accepted the fly CRC. The dialog is shown before the stream thread
                // starts.
                case MSG_FIRMWARE_UPDATE_FLY_START:
                    setUploadingTxtString(getString(R.string.flyuploading));
                    showUploadingDialog();
                    firmware_update_Fly();
                    break;
                // The fly file was received in full. The device was already told to apply it and
                // reports progress in FLYCTL_UPDATE_STATE replies.
                case MSG_FIRMWARE_UPLOAD_FLY_FINISH:
                    AlertDialogUploadSuccess(getString(R.string.fly_upload_success_updating));
                    break;
                case MSG_FIRMWARE_UPDATE_FLY_FAULT:
                    closeUploadingDialog();
                    firmware_update_fly_fault();
                    break;

                // mUpdateFirmware is cleared before deal_FLYCTL_UpdateState runs. A success reply
                // can then start the chained ARM upload, whose guard needs the flag to be false.
                case MSG_FLYCTL_UPDATE_STATE:
                    mProgressBar.setVisibility(View.GONE);
                    mUpdateFirmware = false;
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    String flyState = (String) msg.obj;
                    deal_FLYCTL_UpdateState(flyState);
                    break;

                // Answer to the update row's state query. Only state '0' lets the version request
                // go out, and that version reply continues the update decision above.
                case MSG_FLYCTL_FLY_STATE:

                    mFlyState = dealFlyState(msg.obj.toString());
                    Log.e(TAG, "handleMessage:mFlyState=" + mFlyState);
                    if ("0".equals(mFlyState)) {
                        mSocketService.sendMsg("CMD_GET_FIRMWARE_VERSION", false);
                    } else {
                        DialogUtils.showPrompt(SettedActivity.this, getString(R.string.fly_not_update));
                    }
                    break;

                // Example: 'SERIAL_NUM=AB12;' shows AB12. When dealSerialNem finds no value it
                // returns null, and the text is cleared.
                case MSG_SERIAL_NUM:
                    mSerialNum = dealSerialNem(msg.obj.toString());
                    mTv_serial_num.setText(mSerialNum);

                    break;
                // Stores the charge that MSG_LOAD_VERSION compares against 50 percent.
                case MSG_FLYCTL_POWER:
                    dealPowerPrecent(msg.obj.toString());
                    break;


                case MSG_GET_ARGSETTING:

                    dealMsg(msg.obj.toString());
                    break;

                case MSG_GET_ACK_FORMAT_STATUS:

                    dealFormatMsg(msg.obj.toString());

                    break;
                // Queued once by initData, three seconds after start on a connected device. It
                // fills in version, serial, settings and Wi-Fi channel without user action.
                // Because mArmUpdateIsClickFlag is still false then, the version reply here only
                // displays.
                case ISTIME:

                    if (mSocketService != null) {
                        mSocketService.sendMsg("CMD_GET_FIRMWARE_VERSION", false);
                        mSocketService.sendMsg("CMD_GET_SERIAL_NUM", false);
                        mSocketService.sendMsg("CMD_GET_ARGSETTING", false);
                        mSocketService.sendMsg("CMD_GETWIFICHANNEL", false);
                    }

                    break;
            }
        }
    };
    /**
     * Becomes true once an upgrade is confirmed. It turns false again on a fly status reply, in
     * firmware_update_finish, or on a fault Cancel. While it is true, armVersionUpdate and
     * FlyVersionUpdate show an in-progress message instead of starting again.
     */
    private boolean mUpdateFirmware = false;
    /**
     * Data connection for raw firmware bytes, separate from SocketService's command connection.
     * The upload threads open and close it.
     */
    private Socket mUpdateSocket = null;
    private OutputStream mUpdateWriter = null;
    /**
     * Newest dialog from AlertDialogUploadSuccess. The next fly status reply dismisses it.
     */
    private AlertDialog mAlertDialog;
    private ImageView mIv_arrow_back;
    private TextView mTv_pickup_calibration;
    private TextView mTv_app_update;
    private TextView mTv_firmware_update;
    private TextView mTv_language_settings;
    private TextView mTv_about;
    private TextView mApp_current_version;
    private TextView mArm_current_version;
    private TextView mTv_help;
    private TextView mTv_recovery;
    private AutoLinearLayout mAutoll_app_update;
    private AutoLinearLayout mAutoll_arm_update;
    private SocketService mSocketService;
    private ImageView mIv_redDot;
    private TextView mWifi_frequency;
    private View mFrequencyPopWinView;
    private PopupWindow mFrequencyPopWin;
    private android.app.AlertDialog mAlertDialog_format;
    private String mSerialNum;
    private String mFlyState;
    private long mLastRecoveryMillis;
    private long mLastFormateMillis;
    private AutoLinearLayout mAll_serial_num;
    private long mLastLanguageMillis;
    /**
     * Holds only the most recent uploading dialog, because showUploadingDialog makes a new one on
     * each call.
     */
    private AlertDialog mAlertDialogArmUploading;
    /**
     * Text for the next uploading dialog, read when showUploadingDialog builds it.
     */
    private String uploadingTxtString;

    private View mContentView_wifiPopWindown;
    private Button mBtn_commit;
    private EditText mEdittext_password;
    private EditText mEdittext_devicename;
    private PopupWindow mWifiPopupWindow;
    /**
     * update() keeps this false, so every update-check callback shows its toast.
     */
    private boolean isAutoUpdate;

    /**
     * Reads the channel number between 'WIFI_CHANNEL:' and the next 'E'. Example:
     * '…WIFI_CHANNEL:153END' splits into two parts; the second part is '153END', and the digits
     * before 'E' give 153. The reply must contain the tag, because the second part is read before
     * the length check.
     */
    private int dealWiFiChannel(String str) {
        int defaultChannel = str != null && str.isEmpty() ? -1 : 0;
        String[] split = str.split("WIFI_CHANNEL:");
        String channel = split[1];
        return split.length == 2 ? Integer.parseInt(channel.substring(0, channel.indexOf("E"))) : defaultChannel;
    }

    public String getUploadingTxtString() {
        return uploadingTxtString;
    }

    public void setUploadingTxtString(String uploadingTxtString) {
        this.uploadingTxtString = uploadingTxtString;
    }

    /**
     * Builds a new dialog on each call that outside touches cannot close, and shows the text
     * stored by setUploadingTxtString. The custom layout is set after show(), because an alert
     * dialog installs its own content when first shown and would replace a view set earlier.
     */
    private void showUploadingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View recordLayout = LayoutInflater.from(this).inflate(R.layout.layout_armuploading, null);
        mUploading_txt = (TextView) recordLayout.findViewById(R.id.uploading_txt);
        mAlertDialogArmUploading = builder.create();
        mAlertDialogArmUploading.setCanceledOnTouchOutside(false);
        if (!mAlertDialogArmUploading.isShowing()) {
            mAlertDialogArmUploading.show();
        }
        mUploading_txt.setText(uploadingTxtString);
        mAlertDialogArmUploading.setContentView(recordLayout);
    }

    /**
     * Dismisses only the dialog that showUploadingDialog built last. It does nothing when none was
     * built or that one is already hidden.
     */
    private void closeUploadingDialog() {
        if (mAlertDialogArmUploading != null && mAlertDialogArmUploading.isShowing()) {
            mAlertDialogArmUploading.dismiss();
        }
    }

    /**
     * What-codes for mHandler. dealSocketRevMsg picks one per reply prefix, and the upload threads
     * send the two fault codes directly.
     */
    private static final int MSG_LOAD_FINISH = 10;
    private static final int MSG_FIRMWARE_UPDATE_START = 11;
    private static final int MSG_FIRMWARE_UPDATE_FINISH = 12;
    private static final int MSG_FIRMWARE_UPDATE_FAULT = 13;
    private static final int MSG_LOAD_VERSION = 14;
    private static final int MSG_FIRMWARE_UPDATE_FLY_START = 15;
    private static final int MSG_FIRMWARE_UPLOAD_FLY_FINISH = 16;
    private static final int MSG_FIRMWARE_UPDATE_FLY_FAULT = 17;
    private static final int MSG_FLYCTL_UPDATE_STATE = 18;
    private static final int MSG_FLYCTL_FLY_STATE = 19;
    private static final int MSG_SERIAL_NUM = 20;
    private static final int MSG_FLYCTL_POWER = 21;
    private static final int MSG_GET_ARGSETTING = 22;
    private static final int MSG_GET_ACK_FORMAT_STATUS = 23;
    private static final int ISTIME = 24;
    /**
     * Language dialog. Each of the three language clicks dismisses it before restarting the app.
     */
    private AlertDialog mAlertDialog_language;
    private View mLanguageView;
    private RadioButton mRb_english;
    private RadioButton mRb_simple_chinese;
    private RadioGroup mRadioGroup;
    private ImageView mIv_rb_english;
    private ImageView mIv_rb_simple_chinese;
    private RadioButton mRb_auto;
    /**
     * Choice recorded by the checked-change listeners, 'en', 'zh' or 'auto', and handed to
     * switchLanguage on click.
     */
    private String mLanguageSelect;
    /**
     * Created once and reused by every armVersionUpdate call. Only its message and buttons are
     * reset each time.
     */
    private android.app.AlertDialog.Builder mFirmware_builder_armUpdate;
    private android.app.AlertDialog mAlertDialog_armUpdate;
    private View mContent_wifiFreq;
    private TextView mWifi_52;
    private TextView mWifi_58;
    private TextView mWifi_6;
    private boolean isRbEnglishClick;
    private boolean isRbChineseClick;

    /**
     * Shows the badge while either the fly or the ARM newer-version flag is set, and hides it
     * otherwise. The visibility checks skip setting a state the view already has.
     */
    private void showRedDot() {
        if (Constant.flyNewVersionFlag || Constant.armNewVersionFlag) {
            if (mIv_redDot != null) {
                if (mIv_redDot.getVisibility() != View.VISIBLE) {
                    mIv_redDot.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (mIv_redDot != null) {
                if (mIv_redDot.getVisibility() != View.GONE) {
                    mIv_redDot.setVisibility(View.GONE);
                }
            }
        }

    }


    /**
     * Splits a reply of the form '<tag>:<name>WIFIPASSWORD:<password>MODE:<mode><3 chars>'.
     * Example: 'AP:camWIFIPASSWORD:12345678MODE:2END' gives name 'cam', password '12345678' and
     * mode '2' once the last three characters are cut. A name containing ':' is cut at that colon.
     * Only the name reaches the screen, through the edit text that initWifiPopwindow binds.
     */
    private void parseWifiMsg(Message msg) {
        String str = msg.obj.toString();


        String[] split = str.split("WIFIPASSWORD:");
        String[] split1 = split[0].split(":");


        String mDeviceName = split1[1];
        Log.d(TAG, "ApName:" + mDeviceName);


        String[] split2 = split[1].split("MODE:");
        String mDevicePassword = split2[0];
        Log.d(TAG, "ApPassword:" + mDevicePassword);
        String mode = split2[1].substring(0, split2[1].length() - 3);
        Log.d(TAG, "MODE:" + mode);

        mEdittext_devicename.setText(mDeviceName);

    }

    /**
     * Returns the text between 'SERIAL_NUM=' and the first ';' after it; 'SERIAL_NUM=AB12;' gives
     * 'AB12'. Empty input, or a reply that the tag does not split into exactly two parts, gives
     * null.
     */
    private String dealSerialNem(String str) {
        String flySerial = null;
        if (!str.isEmpty()) {
            String[] split = str.split("SERIAL_NUM=");

            if (split.length == 2) {
                int i = split[1].indexOf(";");
                flySerial = split[1].substring(0, i);
            }
        }


        return flySerial;
    }


    /**
     * Returns the value after the first '=' up to ';'. 'FLYCTL_FLY_STATE=0;' gives '0', the only
     * state the handler accepts for an update. An empty value gives null.
     */
    private String dealFlyState(String str) {

        String[] split = str.split("=")[1].split(";");
        if (split[0].isEmpty()) {
            return null;
        }
        return split[0];

    }

    /**
     * Expects '<ARM tag><arm>;<FLY tag><fly>' with at least two ';' parts. Example:
     * 'ARM_FIRMWARE_VERSION=1.2;FLY_FIRMWARE_VERSION=3.4' shows '1.2_F_3.4'. A split of length 2
     * means the tag was found with text after it, and length 1 means the tag was absent, so a
     * missing side leaves its half empty. When neither pattern fits, the old text and
     * mFirmware_version are kept.
     */
    private void showVersion(String str) {

        String[] split = str.split(";");
        String[] split1 = split[0].split("ARM_FIRMWARE_VERSION=");
        String[] split2 = split[1].split("FLY_FIRMWARE_VERSION=");
        Log.e(TAG, "showVersion: " + split[0] + "split[1]" + split[1]);
        if (split1.length == 2 && split2.length == 2) {
            mArm_current_version.setText(split1[1] + "_F_" + split2[1]);
            mFirmware_version = split1[1] + "_F_" + split2[1];
        } else if (split1.length == 1 && split2.length == 2) {
            mArm_current_version.setText("_F_" + split2[1]);
            mFirmware_version = "_F_" + split2[1];
        } else if (split1.length == 2 && split2.length == 1) {
            mArm_current_version.setText(split1[1] + "_F_");
            mFirmware_version = split1[1] + "_F_";
        }
    }

    /**
     * Reuses one builder and replaces only its message on each call. The newest dialog goes into
     * mAlertDialog so the next fly status reply can dismiss it, and outside touches do not close
     * it.
     */
    private void AlertDialogUploadSuccess(String message) {
        if (mBuilder == null) {
            mBuilder = new AlertDialog.Builder(this);
        }
        //设置内容
        mBuilder.setMessage(message);
        mAlertDialog = mBuilder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }

    }


    /**
     * Takes the text between the first '=' and the first ';', so 'FLYCTL_UPDATE_STATE=1;' gives 1.
     * Codes 1, 2, 3 and 7 are handled as their inline comments say. Any other number does nothing,
     * and a non-numeric value makes parseInt throw.
     */
    private void deal_FLYCTL_UpdateState(String strMsg) {
        String upState = strMsg.substring(strMsg.indexOf("=") + 1, strMsg.indexOf(";"));
        if (upState.isEmpty()) {
            return;
        }
        int state = Integer.parseInt(upState);
        switch (state) {
            case 1:  //0x01：升级成 功
            {
                // Success clears the incomplete-code flag, so later version checks again require
                // 50 percent battery.
                closeUploadingDialog();
                Constant.fly_code_incomplete = 0;
                // If a newer ARM image is also pending, the ARM upgrade is chained at once by
                // sending its CRC and size. The device's acknowledgement then starts the stream,
                // just as after armVersionUpdate.
                if (Constant.armNewVersionFlag) {
                    AlertDialogUploadSuccess(getString(R.string.arm_updating));
                    if (!mUpdateFirmware) {
                        mUpdateFirmware = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                        String filePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/FwCamera/Firmware.img" : "/FwCamera/Firmware.img";
                        File f = new File(filePath);

                        mSocketService.sendMsg("CMD_OTA_Upload_Arm_FileCRC:" + firmware_update_getcrc32() + ",FileSize:" + FileUtils.getFileSize(f), false);
                    }
                } else {
                    // Fly-only upgrade: tells the device the update session has ended, and the
                    // dialog's OK then ends the application.
                    mSocketService.sendMsg("CMD_FLYCTL_POWER_OFFDY_END", false);
                    DialogUtils.showAlert(SettedActivity.this, null,
                            getString(R.string.fly_update_success), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyApplication.getInstance().onTerminate();
                        }
                    }, null, null);
                }

            }

            break;
            // Failure and incomplete data only close the upload dialog and show a prompt. The
            // handler has already cleared mUpdateFirmware, so the update row can be used again.
            case 2: // 0x02：升级失 败
                closeUploadingDialog();
                DialogUtils.showPrompt(SettedActivity.this, getString(R.string.fly_update_fail));
                break;
            case 3:  // 0x03：升级数 据不完整
                closeUploadingDialog();
                DialogUtils.showPrompt(SettedActivity.this, getString(R.string.fly_update_incomplete));
                break;
            // Still updating: replaces the upload dialog with a message dialog and waits for the
            // next status reply.
            case 7: // 0x07：正在升级
                closeUploadingDialog();
                AlertDialogUploadSuccess(getString(R.string.fly_updating));
                break;
        }

    }

    /**
     * Shared by AlertDialogUploadSuccess, so each of its message dialogs comes from this one
     * builder.
     */
    private AlertDialog.Builder mBuilder;

    /**
     * requestWindowFeature must run before setContentView. initView must run before initListener
     * and initData, because both use the bound views. The screen size is measured only while
     * Constant holds none, and initWifiFreqWindown later reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setted_new);
        getSupportActionBar().hide();
        MyApplication.getInstance().addActivity(this);
        initView();
        if (Constant.WIDTH == 0 || Constant.HEIGHT == 0) {
            getDisplayMetric();
        }
        initListener();
        initData();
    }


    /**
     * Fetches the shared SocketService again on every resume and gives it this activity as
     * context, not only once in initData.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: " + mSocketService);
        mSocketService = SocketService.getInstance();
        mSocketService.setContext(this);
    }


    /**
     * Inflates a new language view each time the dialog opens. Each checked-change listener
     * unchecks the other two options, saves the choice under 'language', records it in
     * mLanguageSelect and outlines the chosen button. The outline is cleared when the button is
     * unchecked.
     */
    private void initDailogLayout() {

        mLanguageView = LayoutInflater.from(this).inflate(R.layout.layout_language_view, null);
        mIv_rb_english = (ImageView) mLanguageView.findViewById(R.id.layout_setted_iv_rb_english);
        mIv_rb_simple_chinese = (ImageView) mLanguageView.findViewById(R.id.layout_setted_iv_rb_simple_chinese);
        mRb_english = (RadioButton) mLanguageView.findViewById(R.id.layout_setted_rb_english);
        mRb_simple_chinese = (RadioButton) mLanguageView.findViewById(R.id.layout_setted_rb_simple_chinese);
        mRadioGroup = (RadioGroup) mLanguageView.findViewById(R.id.layout_setted_rg);
        mRb_auto = (RadioButton) mLanguageView.findViewById(R.id.layout_setted_rb_auto);


        mRb_english.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e(TAG, "onCheckedChanged: english=" + isChecked);
                if (isChecked) {
                    mRb_simple_chinese.setChecked(false);
                    mRb_auto.setChecked(false);
                    MyPreferenceManager.commitString("language", "en");
                    mLanguageSelect = "en";
                    mRb_english.setBackgroundResource(R.drawable.green_btn_stroke_shape);
                } else {
                    mRb_english.setBackground(null);
                }
            }
        });


        mRb_simple_chinese.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e(TAG, "onCheckedChanged: simple_chinese=" + isChecked);
                if (isChecked) {
                    mRb_english.setChecked(false);
                    mRb_auto.setChecked(false);
                    MyPreferenceManager.commitString("language", "zh");
                    mLanguageSelect = "zh";
                    mRb_simple_chinese.setBackgroundResource(R.drawable.green_btn_stroke_shape);
                } else {
                    mRb_simple_chinese.setBackground(null);
                }
            }
        });

        mRb_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRb_english.setChecked(false);
                    mRb_simple_chinese.setChecked(false);
                    MyPreferenceManager.commitString("language", "auto");
                    mLanguageSelect = "auto";
                    mRb_auto.setBackgroundResource(R.drawable.green_btn_stroke_shape);
                } else {
                    mRb_auto.setBackground(null);
                }
            }
        });


        // A radio button toggles before it reports the click, so onClick already sees the new
        // mLanguageSelect. Clicking the option that is already checked does not toggle it, but
        // initShowLanguage's setChecked has filled mLanguageSelect by then.
        mRb_english.setOnClickListener(this);
        mRb_simple_chinese.setOnClickListener(this);
        mRb_auto.setOnClickListener(this);


    }

    /**
     * All these listeners lead to onClick. Popup and language views are wired in their own init
     * methods, because their layouts are inflated separately.
     */
    private void initListener() {
        mIv_arrow_back.setOnClickListener(this);
        mTv_pickup_calibration.setOnClickListener(this);
        mAutoll_app_update.setOnClickListener(this);
        mAutoll_arm_update.setOnClickListener(this);
        mTv_language_settings.setOnClickListener(this);
        mTv_about.setOnClickListener(this);
        mTv_help.setOnClickListener(this);
        mFrequency_txt.setOnClickListener(this);
        mWifi_setting.setOnClickListener(this);
        mSd_formate.setOnClickListener(this);
        mTv_recovery.setOnClickListener(this);
        mAll_serial_num.setOnClickListener(this);
        mWifi_frequency.setOnClickListener(this);

    }

    /**
     * Registered once from initData and unregistered in onDestroy. Both actions carry the reply
     * text in the 'msg' extra.
     */
    private void initIntent() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SETTING_ACTIVITY");
        filter.addAction("ACTION_VIDEO_PLAYER_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    /**
     * Replies meant for this screen go to dealSocketRevMsg. From the video-player action only the
     * incomplete-code notice is used: it sets the flag that MSG_LOAD_VERSION reads to skip the
     * battery check.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_SETTING_ACTIVITY".equals(action)) {
                String msg = intent.getStringExtra("msg");
                dealSocketRevMsg(msg);
            } else if ("ACTION_VIDEO_PLAYER_ACTIVITY".equals(action)
                    && intent.getStringExtra("msg").startsWith("CMD_GET_ACK_FLYCTL_CODE_INCOMPLETE")) {
                Constant.fly_code_incomplete = 1;
            }
        }
    };

    /**
     * Binds only the screen's own views. Popup and dialog views are bound when their layouts are
     * inflated.
     */
    private void initView() {
        mIv_arrow_back = (ImageView) findViewById(R.id.act_setted_iv_arrow_back);
        mTv_pickup_calibration = (TextView) findViewById(R.id.act_setted_tv_pickup_calibration);

        mAutoll_app_update = (AutoLinearLayout) findViewById(R.id.act_setted_autoll_app_update);
        mTv_app_update = (TextView) findViewById(R.id.act_setted_tv_app_update);
        mApp_current_version = (TextView) findViewById(R.id.act_setted_tv_current_app_version);
        mAutoll_arm_update = (AutoLinearLayout) findViewById(R.id.act_setted_autoll_arm_update);

        mTv_firmware_update = (TextView) findViewById(R.id.act_setted_tv_firmware_update);

        mArm_current_version = (TextView) findViewById(R.id.act_setted_tv_current_arm_version);
        mFrequency_txt = (TextView) findViewById(R.id.act_setted_tv_frequency_txt);

        mWifi_setting = (TextView) findViewById(R.id.act_setted_tv_wifi_setting);

        mTv_language_settings = (TextView) findViewById(R.id.act_setted_tv_language_settings);


        mSd_formate = (TextView) findViewById(R.id.act_setted_tv_sd_formate);

        mTv_help = (TextView) findViewById(R.id.act_setted_tv_help);
        mTv_recovery = (TextView) findViewById(R.id.act_setted_tv_recovery);

        mTv_about = (TextView) findViewById(R.id.act_setted_tv_about);

        mTv_serial_num = (TextView) findViewById(R.id.act_setted_tv_serial_num);

        mAll_serial_num = (AutoLinearLayout) findViewById(R.id.act_setted_all_serial_num);
        mProgressBar = (ProgressBar) findViewById(R.id.act_setted_pb);
        mIv_redDot = (ImageView) findViewById(R.id.act_setted_iv_red_dot);
        mWifi_frequency = (TextView) findViewById(R.id.act_setted_tv_wifi_frequency);


    }

    /**
     * Registers the receiver before the first requests go out, so the replies have a listener. On
     * a connected device it asks now for serial, settings and fly code state, and queues ISTIME to
     * ask for the rest three seconds later.
     */
    private void initData() {
        initIntent();

        mSocketService = SocketService.getInstance();
        mSocketService.setContext(this);
        mApp_current_version.setText(getAppVersionName(this));

        UpdateConfig.initGet(this);

        if (Constant.wifiIsConnected) {  //Wif 已连接
            if (mSocketService != null) {
                mSocketService.sendMsg("CMD_GET_SERIAL_NUM", false);
                mSocketService.sendMsg("CMD_GET_ARGSETTING", false);
                mSocketService.sendMsg("CMD_GET_FLYCTL_CODE_STATE", false);
            }
            mHandler.sendEmptyMessageDelayed(ISTIME, 3 * 1000);
        }
        // Built here so the frequency row can show the popup on its first click.
        initFrequencyPopWin();


    }

    /**
     * Screen rows, popup buttons and language radio buttons all arrive here and are told apart by
     * view id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.act_setted_iv_arrow_back:
                finish();
                break;
            // Each language option applies mLanguageSelect, which the checked-change listener set
            // just before this click. It then closes the dialog, stops MainActivity's timer,
            // closes the socket and starts MainActivity in a new, cleared task.
            case R.id.layout_setted_rb_auto:
                switchLanguage(mLanguageSelect);
                mAlertDialog_language.dismiss();
                MainActivity.stopBrocastTimer();
                SocketService.getInstance().closeSocket();
                Intent intentAuto = new Intent(SettedActivity.this, MainActivity.class);
                intentAuto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentAuto);
                AppManager.getAppManager().AppExit(SettedActivity.this);//关闭所有activity
                break;
            case R.id.layout_setted_rb_english:

                switchLanguage(mLanguageSelect);
                mAlertDialog_language.dismiss();
                MainActivity.stopBrocastTimer();
                SocketService.getInstance().closeSocket();
                Intent intentEnglish = new Intent(SettedActivity.this, MainActivity.class);
                intentEnglish.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentEnglish);
                AppManager.getAppManager().AppExit(SettedActivity.this);//关闭所有activity
                break;
            case R.id.layout_setted_rb_simple_chinese:
                switchLanguage(mLanguageSelect);
                mAlertDialog_language.dismiss();
                MainActivity.stopBrocastTimer();
                SocketService.getInstance().closeSocket();
                Intent intentSimpleChinese = new Intent(SettedActivity.this, MainActivity.class);
                intentSimpleChinese.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentSimpleChinese);
                AppManager.getAppManager().AppExit(SettedActivity.this);//关闭所有activity
                break;

            // Opens Wi-Fi settings only after a version reply has filled mDeviceArmVersion, which
            // is passed along as 'deviceVersion'.
            case R.id.act_setted_tv_wifi_setting:
                if (mDeviceArmVersion != null && !mDeviceArmVersion.isEmpty()) {
                    Intent intent_wifi = new Intent(this, WifiSettingActivity.class);
                    intent_wifi.putExtra("deviceVersion", mDeviceArmVersion);
                    startActivity(intent_wifi);
                } else {
                    Toast.makeText(this, getString(R.string.lost_get_firVersion), Toast.LENGTH_SHORT).show();
                }

                break;

            // The password must have 8 to 16 characters: 7 shows the ap_set_msg toast, 8 and 16
            // pass, 17 fails. The edit texts are bound in initWifiPopwindow, which also wires this
            // button. The command itself goes out only from the confirm dialog.
            case R.id.layout_wifi_popwin_btn_commit:
                String mMsg = getString(R.string.ap_set_msg);
                if (mEdittext_devicename.length() >= 0 && mEdittext_password.getText().toString().length() >= 8 && mEdittext_password.getText().toString().length() <= 16) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(SettedActivity.this);
                    builder.setMessage(getString(R.string.ensure_change_devicespwd) + "\r\n" + getString(R.string.devices) + mEdittext_devicename.getText().toString() + "\r\n" + getString(R.string.pwd) + mEdittext_password.getText().toString());
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        // 设置确定按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mSocketService != null) {
                                // Name and password are joined into one command, separated only by
                                // the 'PASSWD:' tag.
                                mSocketService.sendMsg("CMD_SETWIFIWIFINAME:" + mEdittext_devicename.getText().toString() + "PASSWD:" + mEdittext_password.getText().toString(), false);
                            }
                            if (mWifiPopupWindow != null) {
                                mWifiPopupWindow.dismiss();
                            }


                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mWifiPopupWindow != null) {
                                mWifiPopupWindow.dismiss();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    Toast.makeText(this, mMsg, Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.act_setted_tv_pickup_calibration:
                if (Constant.wifiIsConnected) {
                    Intent intent_pickup = new Intent(this, CalibrationActivity.class);
                    startActivity(intent_pickup);
                } else {
                    showToast(R.string.no_connect_device);
                }

                break;
            case R.id.act_setted_autoll_app_update:
                showToast(this, getString(R.string.nofunction));
                break;
            case R.id.act_setted_autoll_arm_update:
                // The flag is set before the connection check, so it stays set even when the
                // not-connected toast is shown.
                mArmUpdateIsClickFlag = true;


                if (Constant.wifiIsConnected) {  //Wif 已连接
                    long currentTime = System.currentTimeMillis();
                    // A tap within 800 ms of the last accepted one is dropped; a second tap 500 ms
                    // later does nothing.
                    if (currentTime - mLastVersionMillis < 800) {
                        return;
                    }
                    mLastVersionMillis = currentTime;
                    // Starts the update chain. The fly state reply decides whether the version is
                    // requested, and the power reply fills Constant.batteryPrecent for the battery
                    // check.
                    if (mSocketService != null) {
                        mSocketService.sendMsg("CMD_GET_FLYCTL_FLY_STATE", false);//获取飞控状态
                        mSocketService.sendMsg("CMD_GET_FLYCTL_CODE_STATE", false);
                        mSocketService.sendMsg("CMD_GET_FLYCTL_POWER", false);
                    }
                } else {
                    showToast(R.string.no_connect_device);
                }

                break;
            // About and the serial row open the same screen. Any value that no reply has filled
            // yet is passed as null.
            case R.id.act_setted_tv_about:
                Intent intent = new Intent(SettedActivity.this, SerialActivity.class);
                intent.putExtra("app", getAppVersionName(this));
                intent.putExtra("firmware", mFirmware_version);
                intent.putExtra("serial", mSerialNum);
                startActivity(intent);
                break;

            // The local frequency is set without waiting for the device. The settings request that
            // follows makes the device send a fresh settings reply, which goes to dealMsg.
            case R.id.layout_popwin_tv_frequency_50:
                if (mSocketService != null) {
                    mSocketService.sendMsg("CMD_ARGSETTINGFrequency:50HZ", false);
                    mSocketService.sendMsg("CMD_GET_ARGSETTING", false);

                }
                Constant.Frequency = "50HZ";
                mFrequencyPopWin.dismiss();
                break;
            case R.id.layout_popwin_tv_frequency_60:
                if (mSocketService != null) {
                    mSocketService.sendMsg("CMD_ARGSETTINGFrequency:60HZ", false);
                    mSocketService.sendMsg("CMD_GET_ARGSETTING", false);
                }
                Constant.Frequency = "60HZ";
                mFrequencyPopWin.dismiss();
                break;
            // Repeat taps within 2000 ms only show a toast. The popup outlines the stored
            // frequency, and for any value other than 50HZ or 60HZ the outlines stay as they were.
            case R.id.act_setted_tv_frequency_txt:
                if (Constant.wifiIsConnected) {  //Wif 已连接
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - mLastFrequencyMillis < 2000) {

                        Toast.makeText(this, getString(R.string.onclickfrequency), Toast.LENGTH_SHORT).show();


                        return;
                    }
                    mLastFrequencyMillis = currentTime;
                    Log.e(TAG, "onClick: " + Constant.Frequency);
                    if (Constant.Frequency.equals("50HZ")) {
                        mTv_frequency_50.setBackgroundResource(R.drawable.green_btn_stroke_shape);
                        mTv_frequency_60.setBackground(null);
                    } else if (Constant.Frequency.equals("60HZ")) {
                        mTv_frequency_50.setBackground(null);
                        mTv_frequency_60.setBackgroundResource(R.drawable.green_btn_stroke_shape);
                    }
                    mFrequencyPopWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                } else {
                    showToast(R.string.no_connect_device);
                }
                break;
            case R.id.act_setted_tv_language_settings:

                // 防止重复点击
                long currentTime = System.currentTimeMillis();
                if (currentTime - mLastLanguageMillis < 800) {  //800ms
                    return;
                }
                mLastLanguageMillis = currentTime;
                // Rebuilding the view and reapplying the saved choice before showing gives a fresh
                // dialog each time.
                initDailogLayout();
                initShowLanguage();
                showLanguageDialog();
                break;
            case R.id.act_setted_tv_help:
                Intent intent_help = new Intent(this, WebViewActivity.class);
                intent_help.putExtra(WebViewActivity.WEB_URL, Constant.help);
                startActivity(intent_help);
                break;
            case R.id.act_setted_tv_recovery:
// 防止重复点击
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - mLastRecoveryMillis < 1000) {  //1000ms
                    return;
                }
                mLastRecoveryMillis = currentTimeMillis;
                if (Constant.wifiIsConnected) {
                    // restoreFactorySetting only shows the confirm dialog. The settings request
                    // and the 50HZ reset below therefore happen at once, whether or not the user
                    // then confirms.
                    restoreFactorySetting();
                    if (mSocketService != null) {
                        mSocketService.sendMsg("CMD_GET_ARGSETTING", false);
                    }
                    Constant.Frequency = "50HZ";
                } else {
                    showToast(R.string.no_connect_device);
                }
                break;
            case R.id.act_setted_tv_sd_formate:

                // 防止重复点击
                long currentTimeMillis_format = System.currentTimeMillis();
                if (currentTimeMillis_format - mLastFormateMillis < 1000) {  //1000ms
                    return;
                }
                mLastFormateMillis = currentTimeMillis_format;


                if (Constant.wifiIsConnected) {
                    if (mSocketService != null) {
                        // Only asks for the SD format status. dealFormatMsg asks for confirmation
                        // when the reply says idle.
                        mSocketService.sendMsg("CMD_GET_FORMAT_STATUS", false);
                    }
                } else {
                    showToast(R.string.no_connect_device);
                }
                break;
            case R.id.act_setted_all_serial_num:

                Intent intent_serial = new Intent(this, SerialActivity.class);
                intent_serial.putExtra("app", getAppVersionName(this));
                intent_serial.putExtra("firmware", mFirmware_version);
                intent_serial.putExtra("serial", mSerialNum);
                startActivity(intent_serial);
                break;
        }
    }

    /**
     * Inflates the view and creates the 1000 by 800 pixel popup only once, but looks up its views
     * and rewires the commit button on every call. The popup is focusable so the edit texts can
     * take input, and the resize mode lets the keyboard resize the window.
     */
    public void initWifiPopwindow() {

        if (mContentView_wifiPopWindown == null) {
            mContentView_wifiPopWindown = LayoutInflater.from(this).inflate(
                    R.layout.layout_popwin_wifi, null);

        }
        mBtn_commit = (Button) mContentView_wifiPopWindown.findViewById(R.id.layout_wifi_popwin_btn_commit);
        mEdittext_devicename = (EditText) mContentView_wifiPopWindown.findViewById(R.id.layout_wifi_popwin_edittext_devicename);
        mEdittext_password = (EditText) mContentView_wifiPopWindown.findViewById(R.id.layout_wifi_popwin_edittext_password);


        if (mWifiPopupWindow == null) {
            mWifiPopupWindow = new PopupWindow(mContentView_wifiPopWindown, 1000, 800);
            mWifiPopupWindow.setOutsideTouchable(true);
            mWifiPopupWindow.setFocusable(true);
            mWifiPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );

        }
        mBtn_commit.setOnClickListener(this);


    }

    /**
     * The popup size follows the cached screen size, with integer division. On a 1920 by 1080
     * screen it is 768 by 648 pixels: two fifths of the width and three fifths of the height.
     */
    private void initWifiFreqWindown() {
        if (mContent_wifiFreq == null) {
            mContent_wifiFreq = LayoutInflater.from(this).inflate(
                    R.layout.layout_popwin_wifi_freq, null);

        }

        mWifi_52 = (TextView) mContent_wifiFreq.findViewById(R.id.act_setted_tv_52);
        mWifi_58 = (TextView) mContent_wifiFreq.findViewById(R.id.act_setted_tv_58);
        mWifi_6 = (TextView) mContent_wifiFreq.findViewById(R.id.act_setted_tv_6);

        if (mWifiFreqPopupWindow == null) {
            mWifiFreqPopupWindow = new PopupWindow(mContent_wifiFreq, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mWifiFreqPopupWindow.setWidth(Constant.WIDTH * 2 / 5);
            mWifiFreqPopupWindow.setHeight(Constant.HEIGHT * 3 / 5);


            mWifiFreqPopupWindow.setOutsideTouchable(false);
            mWifiFreqPopupWindow.setFocusable(false);

        }

        // While the popup is not focusable, touches outside it are consumed here rather than
        // passed on.
        mContent_wifiFreq.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && !mWifiFreqPopupWindow.isFocusable()) {
                    return true;
                }
                return false;
            }

        });
        mWifi_52.setOnClickListener(this);
        mWifi_58.setOnClickListener(this);
        mWifi_6.setOnClickListener(this);

    }

    /**
     * Nulling the field makes the next initWifiFreqWindown build a new popup. The window alpha
     * goes back to 1, undoing the 0.7 dim set by addAlphaforWindown.
     */
    private void closeWifiFreqPopupWindow() {
        if (mWifiFreqPopupWindow != null && mWifiFreqPopupWindow.isShowing()) {
            mWifiFreqPopupWindow.dismiss();
            mWifiFreqPopupWindow = null;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
        }
    }

    private void addAlphaforWindown() {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = 0.7f;
        this.getWindow().setAttributes(lp);
    }

    /**
     * On confirm, sends the geo-fence command and then the recovery command, and resets the local
     * copies to match. GeofenceValue 60 equals the value just sent, the japanKey preference
     * becomes false, and the handle and speed-gear flags are set as shown. Cancel only closes the
     * dialog.
     */
    private void restoreFactorySetting() {
        new DialogUtils().showAlert(this, getString(R.string.recovery_msg), new DialogUtils.ClickListener() {
            @Override
            public void onClick(android.app.AlertDialog dialog, View v) {
                switch (v.getId()) {
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_comfirm:
                        if (mSocketService != null) {
                            mSocketService.sendMsg("CMD_SET_FLYCTL_CMD|CMD_Geo_Fence:60;", false);
                            mSocketService.sendMsg("CMD_ARGSETTINGRecovery", true);
                        }
                        SharePreferenceUtils.setBoolean(SettedActivity.this, Constant.japanKey, false);
                        Constant.americanHandle = true;
                        Constant.GeofenceValue = 60;
                        MasterVideoPlayerActivity.mSpeedGearFlag = false;
                        dialog.dismiss();
                        break;
                }
            }
        });

    }

    /**
     * Asks for confirmation, then sends one fixed channel command. restore58 and restore24 follow
     * the same pattern with their own command strings.
     */
    private void restore52() {
        new DialogUtils().showAlert(this, getString(R.string.recovery_wifi52), new DialogUtils.ClickListener() {
            @Override
            public void onClick(android.app.AlertDialog dialog, View v) {
                switch (v.getId()) {
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_comfirm:
                        if (mSocketService != null) {
                            mSocketService.sendMsg("CMD_SETWIFICHANNEL:WIFIMODE:2WIFI_CHANNEL:40END", false);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        });

    }

    private void restore58() {
        new DialogUtils().showAlert(this, getString(R.string.recovery_wifi58), new DialogUtils.ClickListener() {
            @Override
            public void onClick(android.app.AlertDialog dialog, View v) {
                switch (v.getId()) {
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

    private void restore24() {
        new DialogUtils().showAlert(this, getString(R.string.recovery_wifi24), new DialogUtils.ClickListener() {
            @Override
            public void onClick(android.app.AlertDialog dialog, View v) {
                switch (v.getId()) {
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_comfirm:
                        if (mSocketService != null) {
                            mSocketService.sendMsg("CMD_SETWIFICHANNEL:WIFIMODE:1WIFI_CHANNEL:6END", false);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        });
    }


    /**
     * Clears isAutoUpdate first, so a toast reports every outcome of this user-started check. The
     * helper is configured by chained calls and starts with check(this).
     */
    private void update() {

        isAutoUpdate = false;

        UpdateHelper.getInstance().setUpdateType(UpdateType.checkupdate)
                .setUpdateListener(new UpdateListener() {
                    @Override
                    public void noUpdate() {
                        if (!isAutoUpdate) {
                            Toast.makeText(SettedActivity.this, getString(R.string.islastestversion), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCheckError(int code, String errorMsg) {
                        if (!isAutoUpdate) {
                            Toast.makeText(SettedActivity.this, getString(R.string.checkupdatefailure) + errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onUserCancel() {
                        if (!isAutoUpdate) {
                            Toast.makeText(SettedActivity.this, getString(R.string.usercancel), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .check(this);

    }


    /**
     * The builder is created once and reused. While an upload is running, only an informational OK
     * is offered. Otherwise OK marks the upload as running, shows the progress bar and sends the
     * image CRC and size. The stream waits for the device's acknowledgement, which
     * dealSocketRevMsg turns into MSG_FIRMWARE_UPDATE_START.
     */
    private void armVersionUpdate() {


        if (mFirmware_builder_armUpdate == null) {
            mFirmware_builder_armUpdate = new android.app.AlertDialog.Builder(this);
        }
        if (mUpdateFirmware) {
            mFirmware_builder_armUpdate.setMessage(getString(R.string.firmware_ota_update_msg));
            mFirmware_builder_armUpdate.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "firmware_update...");
                }
            });
        } else {
            mFirmware_builder_armUpdate.setMessage(getString(R.string.firmware_update_arm_msg));
            mFirmware_builder_armUpdate.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "firmware_update");
                    mUpdateFirmware = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    String filePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                            Environment.getExternalStorageDirectory().getAbsolutePath() + "/FwCamera/Firmware.img" : "/FwCamera/Firmware.img";


                    File f = new File(filePath);
                    if (mSocketService != null)
                        mSocketService.sendMsg("CMD_OTA_Upload_Arm_FileCRC:" + firmware_update_getcrc32() + ",FileSize:" + FileUtils.getFileSize(f), false);

                }
            });
            mFirmware_builder_armUpdate.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        mAlertDialog_armUpdate = mFirmware_builder_armUpdate.create();
        mAlertDialog_armUpdate.setCanceledOnTouchOutside(false);
        if (!mAlertDialog_armUpdate.isShowing()) {
            mAlertDialog_armUpdate.show();
        }
    }

    /**
     * Same shape as armVersionUpdate, but built with DialogUtils. The fly command carries only the
     * CRC of the file named by Constant.flyName, with no size.
     */
    private void FlyVersionUpdate() {
        if (mUpdateFirmware) {
            new DialogUtils().showAlert(this, getString(R.string.firmware_ota_update_msg), new DialogUtils.ClickListener() {
                @Override
                public void onClick(android.app.AlertDialog dialog, View v) {
                    switch (v.getId()) {
                        case R.id.btn_cancel:
                            dialog.dismiss();
                            break;
                        case R.id.btn_comfirm:
                            dialog.dismiss();
                            break;
                    }
                }
            });

        } else {
            new DialogUtils().showAlert(this, getString(R.string.firmware_update_fly_msg), new DialogUtils.ClickListener() {
                @Override
                public void onClick(android.app.AlertDialog dialog, View v) {
                    switch (v.getId()) {
                        case R.id.btn_cancel:
                            dialog.dismiss();
                            break;
                        case R.id.btn_comfirm:
                            mUpdateFirmware = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.VISIBLE);
                                }
                            });
                            if (mSocketService != null)
                                mSocketService.sendMsg("CMD_OTA_Upload_Fly_FileCRC:" + firmware_update_Fly_getcrc32(), false);
                            dialog.dismiss();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Prefixes are tested top to bottom and the first match wins. The original text always travels
     * in obj for the handler to parse. The two Success branches send the apply command right here,
     * before the handler shows any dialog.
     */
    private void dealSocketRevMsg(String msg) {
        Message message = new Message();
        if (msg.startsWith("CMD_ACK_OTA_Upload_Arm_File")) {
            message.what = MSG_FIRMWARE_UPDATE_START;
        } else if (msg.startsWith("CMD_ACK_OTA_Upload_Arm_Success")) {
            if (mSocketService != null) {
                mSocketService.sendMsg("CMD_OTA_Arm_Update", false);
            }
            message.what = MSG_FIRMWARE_UPDATE_FINISH;
        } else if (msg.startsWith("CMD_ACK_OTA_Upload_Arm_Fault")) {
            message.what = MSG_FIRMWARE_UPDATE_FAULT;

        } else if (msg.startsWith("CMD_ACK_OTA_Upload_Fly_File")) {
            message.what = MSG_FIRMWARE_UPDATE_FLY_START;
        } else if (msg.startsWith("CMD_ACK_OTA_Upload_Fly_Success")) {
            if (mSocketService != null) {
                mSocketService.sendMsg("CMD_OTA_Fly_Update", false);
            }
            message.what = MSG_FIRMWARE_UPLOAD_FLY_FINISH;

        } else if (msg.startsWith("CMD_ACK_OTA_Upload_Fly_Fault")) {
            message.what = MSG_FIRMWARE_UPDATE_FLY_FAULT;
        } else if (msg.startsWith(CMD_FLYCTL_UPDATE_STATE)) {
            Log.e(TAG, "dealSocketRevMsg:FLYCTL_UPDATE_STATE ");
            message.what = MSG_FLYCTL_UPDATE_STATE;
        } else if (msg.startsWith(CMD_VERSION_INFOVERSIONNAME)) {
            message.what = MSG_LOAD_VERSION;
        } else if (msg.startsWith(CMD_ACK_FLYCTL_STATE)) {
            message.what = MSG_FLYCTL_FLY_STATE;

        } else if (msg.startsWith(SERIAL_NUM)) {
            message.what = MSG_SERIAL_NUM;

        } else if (msg.startsWith(FLYCTL_POWER)) {
            message.what = MSG_FLYCTL_POWER;
        } else if (msg.startsWith(CMD_ACK_GET_ARGSETTING)) {
            message.what = MSG_GET_ARGSETTING;
        } else if (msg.startsWith(CMD_GET_ACK_FORMAT_STATUS)) {
            message.what = MSG_GET_ACK_FORMAT_STATUS;
        } else {
            message.what = MSG_LOAD_FINISH;

        }

        message.obj = msg;
        mHandler.sendMessage(message);
    }

    /**
     * Built once from initData as a full-screen popup that takes no focus. Its two choices report
     * to onClick, which sends the setting and dismisses the popup.
     */
    public void initFrequencyPopWin() {

        if (mFrequencyPopWinView == null) {
            mFrequencyPopWinView = LayoutInflater.from(this).inflate(
                    R.layout.layout_frequency_popwin, null);
        }
        mTv_frequency_50 = (TextView) mFrequencyPopWinView.findViewById(R.id.layout_popwin_tv_frequency_50);
        mTv_frequency_60 = (TextView) mFrequencyPopWinView.findViewById(R.id.layout_popwin_tv_frequency_60);


        mTv_frequency_50.setOnClickListener(this);
        mTv_frequency_60.setOnClickListener(this);
        if (mFrequencyPopWin == null) {
            mFrequencyPopWin = new PopupWindow(mFrequencyPopWinView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mFrequencyPopWin.setOutsideTouchable(true);
            mFrequencyPopWin.setFocusable(false);

        }

    }

    /**
     * mUpdateFirmware is cleared as soon as the dialog is shown, without waiting for the user.
     * Confirming ends the application; the device was already told to apply the ARM image.
     */
    private void firmware_update_finish() {
        new DialogUtils().showAlert(this, getString(R.string.firmware_updateing_msg), new DialogUtils.ClickListener() {
            @Override
            public void onClick(android.app.AlertDialog dialog, View v) {
                switch (v.getId()) {
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_comfirm:
                        MyApplication.getInstance().onTerminate();
                        dialog.dismiss();
                        break;
                }
            }
        });

        mUpdateFirmware = false;
    }

    /**
     * Streams the ARM image on a new thread so the network write stays off the main thread. With
     * no device IP nothing starts and no fault is posted. A socket is opened only when none is
     * held. Bytes go out in 4096-byte chunks, each flushed, until read returns -1 at end of file.
     * Success posts nothing, because the device's reply reports completion. An IOException posts
     * the fault unless the activity is finishing, and finally closes the connection either way.
     */
    private void firmware_update() {

        if (ConnectIP.IP != null) {
            new Thread() {

                @Override
                public void run() {

                    try {

                        byte[] buffer = new byte[4096];

                        if (mUpdateSocket == null) {

                            // Connects to port 18890 at the device address. In this class this
                            // socket carries only file bytes.
                            mUpdateSocket = new Socket(ConnectIP.IP, 18890);

                            mUpdateWriter = mUpdateSocket.getOutputStream();

                        }

                        String filePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/FwCamera/Firmware.img" : "/FwCamera/Firmware.img";

                        Log.e(TAG, "run: " + filePath);
                        try (FileInputStream fis = new FileInputStream(filePath)) {
                            int length = 0;
                            while ((length = fis.read(buffer)) >= 0) {
                                mUpdateWriter.write(buffer, 0, length);
                                mUpdateWriter.flush();
                            }
                        }

                    } catch (IOException e) {

                        e.printStackTrace();
                        if (!isFinishing()) mHandler.sendEmptyMessage(MSG_FIRMWARE_UPDATE_FAULT);

                    } finally {
                        Log.d(TAG, "exit firmware update thread, close socket");
                        firmware_update_close_socket();
                    }

                }

            }.start();

        }

    }

    /**
     * Same stream as firmware_update, but for the fly image named by Constant.flyName, and it
     * posts MSG_FIRMWARE_UPDATE_FLY_FAULT. Both methods share mUpdateSocket and mUpdateWriter.
     */
    private void firmware_update_Fly() {

        if (ConnectIP.IP != null) {
            new Thread() {

                @Override
                public void run() {

                    try {

                        byte[] buffer = new byte[4096];

                        if (mUpdateSocket == null) {

                            mUpdateSocket = new Socket(ConnectIP.IP, 18890);

                            mUpdateWriter = mUpdateSocket.getOutputStream();

                        }

                        String filePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/FwCamera/" + Constant.flyName : "/FwCamera/" + Constant.flyName;

                        Log.e(TAG, "run: " + filePath);
                        try (FileInputStream fis = new FileInputStream(filePath)) {
                            int length = 0;
                            while ((length = fis.read(buffer)) >= 0) {
                                mUpdateWriter.write(buffer, 0, length);
                                mUpdateWriter.flush();
                            }
                        }

                    } catch (IOException e) {

                        e.printStackTrace();
                        if (!isFinishing()) mHandler.sendEmptyMessage(MSG_FIRMWARE_UPDATE_FLY_FAULT);

                    } finally {
                        Log.d(TAG, "exit firmware update thread, close socket");
                        firmware_update_close_socket();
                    }

                }

            }.start();

        }

    }

    /**
     * CRC of the ARM image, sent in the upload command. The path falls back to an absolute
     * '/FwCamera' path when external storage is not mounted, the same rule used wherever this path
     * is built. If reading fails the result is null, and string concatenation then puts the text
     * 'null' into the command.
     */
    private String firmware_update_getcrc32() {

        String filePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/FwCamera/Firmware.img" : "/FwCamera/Firmware.img";

        Log.e(TAG, "firmware_update_getcrc32: filePath=" + filePath);
        String crc32 = null;
        try {
            FileInputStream inputStream = new FileInputStream(filePath);
            crc32 = CRC.fileCrc32(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return crc32;

    }

    /**
     * Fly counterpart of firmware_update_getcrc32: the same path rule with Constant.flyName, and
     * the same null result when reading fails.
     */
    private String firmware_update_Fly_getcrc32() {

        String filePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/FwCamera/" + Constant.flyName : "/FwCamera/" + Constant.flyName;

        Log.e(TAG, "firmware_update_getcrc32: filePath=" + filePath);
        String crc32 = null;
        try {
            FileInputStream inputStream = new FileInputStream(filePath);
            crc32 = CRC.fileCrc32(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return crc32;

    }

    /**
     * Retry prompt that cannot be cancelled by back or an outside touch. OK restarts the handshake
     * by sending the CRC and size again and leaves mUpdateFirmware as it was. Cancel clears the
     * flag and hides the progress bar.
     */
    private void firmware_update_fault() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setCancelable(false).setMessage(getString(R.string.again_update_firmware_msg));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "firmware_update again");

                String filePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                        Environment.getExternalStorageDirectory().getAbsolutePath() + "/FwCamera/Firmware.img" : "/FwCamera/Firmware.img";

                File f = new File(filePath);
                if (mSocketService != null)
                    mSocketService.sendMsg("CMD_OTA_Upload_Arm_FileCRC:" + firmware_update_getcrc32() + ",FileSize:" + FileUtils.getFileSize(f), false);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpdateFirmware = false;
                if (mProgressBar != null) {
                    if (mProgressBar.getVisibility() != View.GONE) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Fly counterpart of firmware_update_fault; the retry sends only the fly CRC.
     */
    private void firmware_update_fly_fault() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setCancelable(false).setMessage(getString(R.string.again_upload_fly_msg));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "firmware_update again");

                if (mSocketService != null)
                    mSocketService.sendMsg("CMD_OTA_Upload_Fly_FileCRC:" + firmware_update_Fly_getcrc32(), false);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpdateFirmware = false;
                if (mProgressBar != null) {
                    if (mProgressBar.getVisibility() != View.GONE) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Runs on the upload thread from its finally block. The writer is closed before the socket,
     * and each field is nulled so the next upload opens a new connection.
     */
    private void firmware_update_close_socket() {

        try {

            if (mUpdateWriter != null) {

                mUpdateWriter.close();

                mUpdateWriter = null;

            }

            if (mUpdateSocket != null) {

                mUpdateSocket.close();

                mUpdateSocket = null;

            }

        } catch (IOException e) {

            e.printStackTrace();

        }

    }

    /**
     * AutoUtils scales the newly inflated view before it becomes the dialog content. A new dialog
     * is created on every call.
     */
    private void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AutoUtils.autoSize(mLanguageView);
        builder.setView(mLanguageView);


        mAlertDialog_language = builder.create();
        if (!mAlertDialog_language.isShowing()) {
            mAlertDialog_language.show();
        }

    }

    /**
     * Checks the saved option, which defaults to 'auto'. Each setChecked fires that button's
     * listener, which also sets mLanguageSelect. An unknown saved value leaves no option checked.
     */
    private void initShowLanguage() {
        String language = MyPreferenceManager.getString("language", "auto");
        if (language.equals("en")) {
            mRb_english.setChecked(true);


        } else if (language.equals("zh")) {
            mRb_simple_chinese.setChecked(true);

        } else if (language.equals("auto")) {
            mRb_auto.setChecked(true);
        }
    }


    /**
     * Leaving this screen unregisters the receiver, closes the shared socket and marks Wi-Fi as
     * disconnected. It also posts a 'wifiDisconnected' EventBus message for subscribers elsewhere
     * in the app.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mSocketService = SocketService.getInstance();
        if (mSocketService != null) {

            mSocketService.closeSocket();

            mSocketService = null;

        }

        MainActivity.mIsOneDevice = false;

        Constant.wifiIsConnected = false;
        EventBusMessage eventBusMessage = new EventBusMessage("wifiDisconnected", null);
        EventBus.getDefault().post(eventBusMessage);

    }

    /**
     * Each status prefix picks a dialog. IDLE asks for confirmation, and on confirm sends the
     * format command and shows the progress bar. BUSY and ERR only inform. FINISH first
     * acknowledges to the device, then informs and hides the bar. FAULT and RECORDING hide the
     * bar, and their button asks for the settings again.
     */
    private void dealFormatMsg(String msg) {
        if (msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_IDLE")) {

            new DialogUtils().showAlert(this, getString(R.string.format_msg), new DialogUtils.ClickListener() {
                @Override
                public void onClick(android.app.AlertDialog dialog, View v) {
                    switch (v.getId()) {
                        case R.id.btn_cancel:
                            dialog.dismiss();
                            break;
                        case R.id.btn_comfirm:
                            mSocketService.sendMsg("CMD_ARGSETTINGFormat:Format", false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.VISIBLE);
                                }
                            });
                            dialog.dismiss();
                            break;
                    }
                }
            });

        } else if (msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_BUSY")) {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.formating_msg));
            builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else if (msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_ERR")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.formating_msg_err));
            builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_FINISH")) {
            mSocketService.sendMsg("CMD_ACK_GET_ACK_FORMAT_STATUS_FINISH", false);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.format_finish_msg));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
            mProgressBar.setVisibility(View.GONE);
        } else if (msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_FAULT")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.format_fail_msg));
            builder.setPositiveButton(getString(R.string.complete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSocketService.sendMsg("CMD_GET_ARGSETTING", false);
                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
            mProgressBar.setVisibility(View.GONE);
        } else if (msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_RECORDING")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.format_fail_msg_recording));
            builder.setPositiveButton(getString(R.string.complete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mSocketService.sendMsg("CMD_GET_ARGSETTING", false);
                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Example: 'FLYCTL_POWER=76;' stores 76. A reply without '=' or with a non-numeric value
     * throws.
     */
    public void dealPowerPrecent(String powerStrMsg) {
        String substring = powerStrMsg.split("=")[1];
        String[] split = substring.split("\\;");
        int power = Integer.parseInt(split[0]);
        Constant.batteryPrecent = power;
    }


    /**
     * Pixel size of the default display, cached in Constant for popup sizing; a 1080 by 1920
     * portrait screen stores 1080 and 1920.
     */
    public void getDisplayMetric() {
        DisplayMetrics out = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(out);

        int width = out.widthPixels;
        int height = out.heightPixels;
        Constant.WIDTH = width;
        Constant.HEIGHT = height;
        Log.e(TAG, "getDisplayMetric: width=" + Constant.WIDTH + "height=" + Constant.HEIGHT);
    }


    /**
     * Parses the settings reply, which comes in one of two layouts. If it contains 'IDC', each
     * value is found by its own tag and ends at the next ';', so the tag order does not matter but
     * every tag needs a following ';'. Otherwise the tags must appear in exactly the order below,
     * each value ending where the next tag starts.
     */
    private void dealMsg(String msg) {
        if (msg.startsWith(CMD_ACK_GET_ARGSETTING)) {
            if (msg.contains("IDC")) {
                String[] splitIDC = msg.split("Videolength:");
                String Videolength = splitIDC[1].substring(0, splitIDC[1].indexOf(";"));
                String[] splitWhite = msg.split("WhiteBalance:");
                String Leval = splitWhite[1].substring(0, splitWhite[1].indexOf(";"));
                String[] splitExpore = msg.split("Exposure:");
                String Exposre = splitExpore[1].substring(0, splitExpore[1].indexOf(";"));
                String[] splitFrq = msg.split("Frequency:");
                String Frq = splitFrq[1].substring(0, splitFrq[1].indexOf(";"));
                String[] splitBri = msg.split("Bright:");
                String Bri = splitBri[1].substring(0, splitBri[1].indexOf(";"));
                String[] splitGeo = msg.split("Geofence:");
                String Geo = splitGeo[1].substring(0, splitGeo[1].indexOf(";"));
                String[] splitFlyHigh = msg.split("Flyheight:");
                String FlyHigh = splitFlyHigh[1].substring(0, splitFlyHigh[1].indexOf(";"));
                String[] splitFraYuck = msg.split("Fragyuck:");
                String fraGyuck = splitFraYuck[1].substring(0, splitFraYuck[1].indexOf(";"));
            } else {
                // Example: '...Frequency:50HZBright:...' gives Frequency '50HZ'. A missing tag
                // leaves a one-element array, so the next read of index 1 throws.
                String[] videolength = msg.split("Videolength:")[1].split("RecordMode:");
                String Videolength = videolength[0];
                String[] recordMode = videolength[1].split("3DNR:");
                String RecordMode = recordMode[0];
                String[] DNR3 = recordMode[1].split("ADAS_LDW:");
                String Dnr3 = DNR3[0];
                String[] DAS_LDW = DNR3[1].split("WhiteBalance:");
                String das_ldw = DAS_LDW[0];
                String[] whiteBalance = DAS_LDW[1].split("Exposure:");
                String WhiteBalance = whiteBalance[0];
                String[] exposure = whiteBalance[1].split("MotionDetection:");
                String Exposure = exposure[0];
                String[] motionDetection = exposure[1].split("DataStamp:");
                String MotionDetection = motionDetection[0];
                String[] dataStamp = motionDetection[1].split("RecordAudio:");
                String DataStamp = dataStamp[0];
                String[] recordAudio = dataStamp[1].split("BootRecord:");
                String RecordAudio = recordAudio[0];
                String[] bootRecord = recordAudio[1].split("Language:");
                String BooRecord = bootRecord[0];
                String[] language = bootRecord[1].split("Frequency:");
                String Language = language[0];
                String[] frequency = language[1].split("Bright:");
                String Frequency = frequency[0];
                String[] bright = frequency[1].split("USBMODE:");
                String Bright = bright[0];
                // The USBMODE value is skipped. Time is read after it, and Version is everything
                // after 'Version:' up to the end.
                String[] time = bright[1].split("Time:")[1].split("Version:");
                String Time = time[0];
                String Version = time[1];
            }


        }
    }


}
