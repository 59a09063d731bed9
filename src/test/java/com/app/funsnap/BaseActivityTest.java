package com.app.funsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.funsnap.activity.BaseActivity;
import com.app.funsnap.activity.WebViewActivity;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.utils.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A 28-byte status frame as the drone sends it (NOTES.md decision 3). */
    private static byte[] statusFrame() {
        int[] fields = {0x55, 2, 87, 0x01, 0x23, 0x02, 0x05, 7, 11,
                0b10100101, 0b01010010, 0b00001010, 0, 2, 1, 0x47, 0x00, 0x96};
        byte[] frame = new byte[28];
        for (int i = 0; i < fields.length; i++) frame[i] = (byte) fields[i];
        for (int i = 1; i <= 25; i++) frame[26] ^= frame[i];
        frame[27] = (byte) 0xAA;
        return frame;
    }

    @Test
    public void statusFrameFillsConstant() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.dealUdpMessageStatus(statusFrame());

        assertEquals(2, Constant.fly_status);
        assertEquals(87, Constant.batteryPrecent);
        assertEquals(291, Constant.fly_height);
        assertEquals(517, Constant.fly_horizotal);
        assertEquals(7, Constant.fly_speed);
        assertEquals(11, Constant.gps_star_num);
        // flags 1: 1010 0101
        assertEquals(1, Constant.return_hover_status);
        assertEquals(0, Constant.return_status);
        assertEquals(1, Constant.toweringStatus);
        assertEquals(0, Constant.growingStatus);
        assertEquals(0, Constant.surroundStatus);
        assertEquals(1, Constant.spiralStatus);
        assertEquals(0, Constant.followStatus);
        assertEquals(1, Constant.hight_low_gear);
        // flags 2: 0101 0010
        assertEquals(0, Constant.frgyuck);
        assertEquals(1, Constant.ultrasonic_switch);
        assertEquals(0, Constant.ultrasonicState);
        assertEquals(1, Constant.sd_status);
        assertEquals(0, Constant.main_camera);
        assertEquals(0, Constant.flow_camera);
        assertEquals(1, Constant.level_condition);
        assertEquals(0, Constant.magnetic_condition);
        // sensors: 0000 1010
        assertEquals(10, Constant.sensorStatus);
        assertEquals(1, Constant.gps_state);
        assertEquals(0, Constant.barometric_state);
        assertEquals(1, Constant.flow_state);
        assertEquals(0, Constant.accer);
        assertEquals(0, Constant.remoteControlStatus);
        assertEquals(2, Constant.Magnetic);
        assertEquals(1, Constant.gyroscope);
        assertEquals(0x47, Constant.fly_version);
        assertEquals(150, Constant.GeofenceValue);

        // the 18-byte TCP frame carries the same bytes 1..15; its bytes 16-17 are checksum and tail
        byte[] tcpFrame = new byte[18];
        System.arraycopy(statusFrame(), 0, tcpFrame, 0, 16);
        tcpFrame[2] = 40;
        tcpFrame[16] = (byte) 0xFF;
        activity.dealUdpMessageStatus(tcpFrame);
        assertEquals(40, Constant.batteryPrecent);
        assertEquals(150, Constant.GeofenceValue);
    }

    /** en and zh fix the language of the screens opened next; auto follows the system's (here Chinese). */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void languageChoiceChangesTheScreensOpenedNext() throws Exception {
        final BaseActivity settings = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String[] choices = {"en", "zh", "en", "auto"};
        String[] shown = {"Cancel", "取消", "Cancel", "取消"};
        for (int i = 0; i < choices.length; i++) {
            final String choice = choices[i];
            // the home screen calls it from its timer thread
            Thread thread = new Thread(() -> settings.switchLanguage(choice));
            thread.start();
            thread.join();
            BaseActivity next = Robolectric.buildActivity(BaseActivity.class).setup().get();
            assertEquals(choice, shown[i], next.getString(R.string.cancel));
        }
    }

    /** Quitting (AppExit, as the settings screen does) closes the screens that registered themselves. */
    @Test
    public void quitFinishesTheRegisteredScreens() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        BaseActivity unregistered = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AppManager.getAppManager().AppExit(unregistered);
        assertTrue(web.isFinishing());
        assertFalse(unregistered.isFinishing());
    }
}
