/*
 * Holds process-wide state as public static fields that any class can read or overwrite, along
 * with a few fixed values. These include connection and sync flags, storage paths, media type
 * codes, flight feedback values, firmware version and update flags, and mode switches. Non-final
 * fields start at the defaults shown. Paths are built once, when the class is first loaded. Only
 * wifiIsConnected and Frequency are volatile; writes to the other fields carry no visibility
 * guarantee between threads.
 */
package com.app.funsnap.bean;

import android.os.Environment;

public class Constant {

    public static boolean socketServiceConnect = false;
    /**
     * Volatile makes a write on one thread visible to readers on other threads; plain flags like
     * socketServiceConnect above have no such guarantee.
     */
    public static volatile boolean wifiIsConnected = false;
    public static boolean isResumeFlag = false;
    public static boolean IsFisrtSysncTime = true;

    public static final String ARM_VERSION_CODE = "arm_version_code";

    public static String ssid = "";
    /**
     * Read once at class load from the system property device.ip, with the literal as the fallback
     * when the property is unset; later property changes are not picked up unless the field is
     * reassigned.
     */
    public static String Ip = System.getProperty("device.ip", "192.168.100.1");
    /**
     * A compile-time constant false, so a block guarded by if (Constant.DEBUG) is never run.
     */
    public static final boolean DEBUG = false;
    public static String help = "http://www.maker.example/index.php/support/";
    public static String about_us = "http://www.maker.example/index.php/about-us/";

    public static volatile String Frequency = "50HZ";

    public static String baseHttp = "http://203.0.113.10:9771/service";

    /**
     * These fixed codes start at 0, while the mutable type_ codes below start at 1 and number
     * differently (GIF is 1 here, 2 below), so a value from one set cannot be compared with the
     * other.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_GIF = 1;
    public static final int TYPE_IMAGE = 2;

    public static int type_image = 1;
    public static int type_gif = 2;
    public static int type_mp4 = 3;

    /**
     * Evaluated once at class initialization from the external storage directory; the final paths
     * stay fixed, while photoPath and videoPath start equal to them but may be reassigned, and
     * armDirPath is their shared parent.
     */
    public static final String mStorageVideoPath = Environment.getExternalStorageDirectory() + "/FwCamera"
            + "/FwVideo";
    public static final String mStoragePhotoPath = Environment.getExternalStorageDirectory() + "/FwCamera"
            + "/FwPhoto";
    public static String photoPath = Environment.getExternalStorageDirectory() + "/FwCamera" + "/FwPhoto";
    public static String videoPath = Environment.getExternalStorageDirectory() + "/FwCamera" + "/FwVideo";
    public static String armDirPath = Environment.getExternalStorageDirectory() + "/FwCamera";
    /**
     * Default frame size of 1280 by 720; both fields are mutable.
     */
    public static int w = 1280;
    public static int h = 720;

    /***********************************新增加反馈标识************************************/
    //返航标识
    public static int return_point_status = 0;
    //悬停标识
    public static int return_hover_status = 0;
    //电池电压
    public static int batteryValue = 0;
    //电池百分比
    public static int batteryPrecent = 0;
    //错误代码位
    public static int fly_error_code = 0;
    //缺陷代码位
    public static int fly_code_incomplete = 0;
    //飞行高度
    public static int fly_height = 0;
    public static int fly_horizotal = 0;
    public static int fly_speed = 0;
    //飞行状态
    public static int fly_status = 0;
    //经纬度值
    public static int latitudeValue = 0;
    /**
     * Longitude held as an int alongside latitudeValue, starting at 0.
     */
    public static int longValue = 0;

    //设置高度标识
    public static int CurrentSettedHeightValue = 0;
    public static int HEIGHT = 0;
    public static int WIDTH = 0;
    public static int Type = 0;
    /***********************************新增加反馈标识************************************/

    /*************************解析固件参数******************************/
    public static int gyroscope = 0;
    public static int accer = 0;
    public static int Magnetic = 0;
    public static int level_condition = 0;
    public static int magnetic_condition = 0;
    public static int return_status = 0;
    public static int toweringStatus = 0;
    public static int growingStatus = 0;
    public static int spiralStatus = 0;
    public static int remoteControlStatus = 1; // 0:RC,1:ios,2:android
    public static String armVersion = "";
    public static boolean armNewVersionFlag = false;//false:固件不需要更新，true:固件需要更新
    public static boolean flyDeviceVersionUpEqualAppointVersion = false;
    public static String flyNewVersion;
    public static boolean flyNewVersionFlag = false;//false:模块不需要更新，true:模块需要更新
    public static String result;
    /**
     * File names for the two update images; armNewVersionFlag and flyNewVersionFlag above mark
     * whether each needs updating.
     */
    public static String armName = "Firmware.img";
    public static String flyName = "FW_FC3011.bin";
    public static int flying = 0;
    public static int downing = 0;
    public static int frgyuck = 0;

    public static int hight_low_gear = 0;//0:低档位 1：高档位

    public static int ultrasonicState = 0;//0:搜索不到超声 1：搜索到超声
    public static int ultrasonicValue = 0; //查询到的超声值

    public static int followStatus = 0; //0:已取消跟随状态 2：前摇状态 3：快速前摇 4：慢速前摇 5：左半锁 6：右半锁 7：前半锁 8：后半锁 9：倾斜4锁 10:倾斜2锁  11:前半锁上升 12:前半锁下降 13:3d倾斜4锁 14:3d倾斜2锁
    public static int sensorStatus = 0; //0:前摇逼近障碍物开启 1：前摇逼近障碍物关闭 2:快速前摇逼近障碍物开启 3:快速前摇逼近障碍物关闭
    public static int surroundStatus = 0; //0:默认未选中前摇 1:前摇  2:空中自拍  3:环绕  4:螺旋  5:螺旋向心

    /**
     * Fixed codes numbered MASTER 1, FOLLOW 2, FLY 3, declared out of numeric order.
     */
    public static final int FOLLOW = 2;
    public static final int FLY = 3;
    public static final int MASTER = 1;

    public static int barometric_state = 0; //气压状态 1.正常  0.异常
    public static int main_camera = 0; //主摄像头状态 1.正常  0.异常  鱼眼镜头状态 1.正常  0:异常

    public static int flow_state = 0; //光流状态 1.正常  0.异常
    public static int gps_star_num = 0; //GPS卫星个数
    public static int gps_state = 0; //GPS状态 1.正常  0.异常
    public static int flow_fly_state = 0; //是否起飞 1.飞机已经起飞  0.飞机未起飞
    public static int flow_camera = 0; //光流摄像头状态 1.正常  0.异常

    /**********平衡模式******************/
    public static boolean gravityChecked = false; //判定平衡模式是否处在平衡态
    public static boolean americanHandle = true;
    /**
     * Holds a key string, not a flag value.
     */
    public static String japanKey = "isJapan";
    public static int airplaneMode = 0;

    /******************地理围栏******************/
    public static int GeofenceValue = 0;
    public static int blesc_switch = 0; // 0: off; 1: on;
    public static int ultrasonic_switch = 0; // 0: off; 1: on;

    public static int sd_status = 0;
    public static int fly_version = 0;
}
