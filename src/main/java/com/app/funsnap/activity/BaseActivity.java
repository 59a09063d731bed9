package com.app.funsnap.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.app.funsnap.bean.Constant;

import java.util.Locale;

/**
 * Base of the app's screens: language, toasts, version name and the drone's status frames.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * "en" English, "zh" Simplified Chinese, anything else ("auto") the system's language. Applied
     * to this screen and to the application, so screens opened later show it too. It may be called
     * from any thread, and does nothing when the language is already in force.
     */
    public void switchLanguage(String language) {
        Locale locale;
        if ("en".equals(language)) {
            locale = Locale.ENGLISH;
        } else if ("zh".equals(language)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        updateLocale(getResources(), locale);
        updateLocale(getApplicationContext().getResources(), locale);
    }

    private static synchronized void updateLocale(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        if (locale.equals(config.locale)) {
            return;
        }
        Configuration newConfig = new Configuration(config);
        newConfig.setLocale(locale);
        resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
    }

    public void showToast(int resId) {
        showToast(this, getString(resId));
    }

    public void showToast(String text) {
        showToast(this, text);
    }

    public void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes a status frame from the drone into Constant: the 28-byte UDP frame (0x55, fields in
     * bytes 1..17, XOR of 1..25 in byte 26, 0xAA) or the 18-byte TCP frame, which carries bytes
     * 1..15 alike and its checksum in byte 16. 16-bit values are big-endian, flag bytes MSB first.
     */
    public void dealUdpMessageStatus(byte[] data) {
        Constant.fly_status = data[1] & 0xFF;
        Constant.batteryPrecent = data[2] & 0xFF;
        Constant.fly_height = int16(data, 3);
        Constant.fly_horizotal = int16(data, 5);
        Constant.fly_speed = data[7] & 0xFF;
        Constant.gps_star_num = data[8] & 0xFF;

        int flags = data[9];
        Constant.return_hover_status = bit(flags, 7);
        Constant.return_status = bit(flags, 6);
        Constant.toweringStatus = bit(flags, 5);
        Constant.growingStatus = bit(flags, 4);
        Constant.surroundStatus = bit(flags, 3);
        Constant.spiralStatus = bit(flags, 2);
        Constant.followStatus = bit(flags, 1);
        Constant.hight_low_gear = bit(flags, 0);

        flags = data[10];
        Constant.frgyuck = bit(flags, 7);
        Constant.ultrasonic_switch = bit(flags, 6);
        Constant.ultrasonicState = bit(flags, 5);
        Constant.sd_status = bit(flags, 4);
        Constant.main_camera = bit(flags, 3);
        Constant.flow_camera = bit(flags, 2);
        Constant.level_condition = bit(flags, 1);
        Constant.magnetic_condition = bit(flags, 0);

        flags = data[11];
        Constant.sensorStatus = flags & 0xFF;
        Constant.gps_state = bit(flags, 3);
        Constant.barometric_state = bit(flags, 2);
        Constant.flow_state = bit(flags, 1);
        Constant.accer = bit(flags, 0);

        Constant.remoteControlStatus = data[12] & 0xFF;
        Constant.Magnetic = data[13] & 0xFF;
        Constant.gyroscope = data[14] & 0xFF;
        Constant.fly_version = data[15] & 0xFF;
        if (data.length >= 28) {
            Constant.GeofenceValue = int16(data, 16);
        }
    }

    private static int int16(byte[] data, int index) {
        return (short) (((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF));
    }

    private static int bit(int flags, int bit) {
        return (flags >> bit) & 1;
    }
}
