/*
 * Exercises the settings screen, reached from the home screen, while the drone object from HomeRun
 * answers the app. Tests change that object's fields between steps and then read what the app
 * shows, and they check the commands the drone has logged. Results arriving over the link are
 * polled with waitFor rather than read once. Every dialog button is tapped through the dialog
 * window's decor view, because those buttons are not in the activity's own view tree.
 */
package com.app.funsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.PopupWindow;

import com.app.funsnap.activity.CalibrationActivity;
import com.app.funsnap.activity.MainActivity;
import com.app.funsnap.activity.SerialActivity;
import com.app.funsnap.activity.SettedActivity;
import com.app.funsnap.activity.WebViewActivity;
import com.app.funsnap.activity.WifiSettingActivity;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.network.SocketService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The settings screen, opened from the home screen, against the stand-in drone. */
public class SettingsTest extends HomeRun {

    @Test
    public void settingsShowTheVersionsTheSerialAndTheUpdateDot() throws Exception {
        // The second argument becomes the F part of the firmware text (F_60 here). With V0.5 and
        // 60 the red dot shows; after the drone reports V0.6_190301 and 70, it hides.
        startDrone(80, 60);
        homeWithDrone();
        SettedActivity settings = openSettings();
        assertEquals("1.0", text(settings, R.id.act_setted_tv_current_app_version));
        // The serial arrives asynchronously, so it is polled.
        assertTrue(waitFor(() -> drone.serial.equals(text(settings, R.id.act_setted_tv_serial_num))));
        assertEquals("fir=V0.5_190101_F_60", text(settings, R.id.act_setted_tv_current_arm_version));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.act_setted_iv_red_dot).getVisibility());

        // the drone now has the app's firmware
        drone.armVersion = "V0.6_190301";
        drone.flyVersion = 70;
        // The tap makes the app read the versions again, which the refreshed firmware text
        // confirms.
        tap(settings, R.id.act_setted_autoll_arm_update);
        assertTrue(dialogShows(R.string.islastestversion));
        assertEquals(View.GONE, settings.findViewById(R.id.act_setted_iv_red_dot).getVisibility());
        assertEquals("fir=V0.6_190301_F_70", text(settings, R.id.act_setted_tv_current_arm_version));
    }

    @Test
    public void newerFirmwareIsConfirmedUploadedAndApplied() throws Exception {
        startDrone(80, 60);
        homeWithDrone();
        SettedActivity settings = openSettings();
        tap(settings, R.id.act_setted_autoll_arm_update);
        assertTrue(dialogShows(R.string.firmware_update_fly_msg));
        // Confirming the flight-controller update message starts the upload that the following
        // asserts observe.
        tap(dialog().getWindow().getDecorView(), R.id.btn_comfirm);
        // the flight controller's file goes first; its success leads to the camera's
        assertTrue(dialogShows(R.string.firmware_updateing_msg));
        assertTrue(drone.commands.contains("CMD_OTA_Fly_Update"));
        // Matched against the whole command list's text, because the size is only part of a longer
        // command.
        assertTrue(drone.commands.toString().contains(",FileSize:12000"));
        assertTrue(drone.commands.contains("CMD_OTA_Arm_Update"));
    }

    @Test
    public void firmwareIsNotUpdatedInTheAirOrOnALowBattery() throws Exception {
        startDrone(80, 60);
        // Set before the home screen connects, so the app sees the drone as flying from its first
        // status.
        drone.flying = true;
        homeWithDrone();
        SettedActivity settings = openSettings();
        tap(settings, R.id.act_setted_autoll_arm_update);
        assertTrue(dialogShows(R.string.fly_not_update));
        dialog().dismiss();

        drone.flying = false;
        drone.battery = 30;
        // Gives the app time to receive the new battery level before the next tap. The low-battery
        // path must also send no upload command.
        pause(800);
        tap(settings, R.id.act_setted_autoll_arm_update);
        assertTrue(dialogShows(R.string.battery_warning));
        assertFalse(drone.commands.toString().contains("CMD_OTA_Upload"));
    }

    @Test
    public void formatFrequencyAndFactoryResetReachTheDrone() throws Exception {
        startDrone(80, 70);
        homeWithDrone();
        SettedActivity settings = openSettings();
        tap(settings, R.id.act_setted_tv_sd_formate);
        assertTrue(dialogShows(R.string.format_msg));
        tap(dialog().getWindow().getDecorView(), R.id.btn_comfirm);
        assertTrue(dialogShows(R.string.format_finish_msg));
        // Confirming the format shows the finish dialog, and the drone's log holds the
        // format-finished exchange.
        assertTrue(drone.commands.contains("CMD_ACK_GET_ACK_FORMAT_STATUS_FINISH"));

        tap(settings, R.id.act_setted_tv_frequency_txt);
        // The frequency chooser is a PopupWindow, found as the application shadow's latest popup.
        PopupWindow frequencies = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(frequencies.isShowing());
        tap(frequencies.getContentView(), R.id.layout_popwin_tv_frequency_60);
        assertTrue(waitFor(() -> "60HZ".equals(drone.frequency)));
        tap(settings, R.id.act_setted_tv_frequency_txt);
        // A second tap right after a change is refused with a toast. After 2 s the popup opens
        // again, with only the 60 Hz option given a background.
        assertEquals(settings.getString(R.string.onclickfrequency), ShadowToast.getTextOfLatestToast());
        pause(2000);
        tap(settings, R.id.act_setted_tv_frequency_txt);
        assertNull(frequencies.getContentView().findViewById(R.id.layout_popwin_tv_frequency_50).getBackground());
        assertNotNull(frequencies.getContentView().findViewById(R.id.layout_popwin_tv_frequency_60).getBackground());
        frequencies.dismiss();

        tap(settings, R.id.act_setted_tv_recovery);
        assertTrue(dialogShows(R.string.recovery_msg));
        tap(dialog().getWindow().getDecorView(), R.id.btn_comfirm);
        assertTrue(waitFor(() -> drone.commands.contains("CMD_ARGSETTINGRecovery")));
        // Besides the recovery command, the drone receives a geofence setting of 60 after the
        // reset.
        assertTrue(drone.commands.contains("CMD_SET_FLYCTL_CMD|CMD_Geo_Fence:60;"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void theChosenLanguageRestartsTheAppOnTheHomeScreen() throws Exception {
        startDrone(80, 70);
        openHome(true);
        // the new home screen speaks the chosen language and finds the drone again
        String[][] choices = {{"en", "Start flying", "User guide"}, {"zh", "开始飞行", "使用指南"},
                {"en", "Start flying", "User guide"}, {"auto", "开始飞行", "使用指南"}};
        // Each row gives the radio button, then the connect and guide labels expected after the
        // restart. Under the zh-rCN locale, "auto" yields the Chinese labels. English appears
        // twice, so a switch back from Chinese is also covered.
        for (String[] choice : choices) {
            openSettings();
            tap(settings.get(), R.id.act_setted_tv_language_settings);
            tap(dialog().getWindow().getDecorView(), choice[0].equals("en") ? R.id.layout_setted_rb_english
                    : choice[0].equals("zh") ? R.id.layout_setted_rb_simple_chinese : R.id.layout_setted_rb_auto);
            Intent restart = shadowOf(settings.get()).getNextStartedActivity();
            // A language choice restarts the home screen as a fresh task and finishes both
            // settings and the old home.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
            assertTrue(settings.get().isFinishing() && home.get().isFinishing());
            // The lifecycle is replayed by hand: settings pauses, the new home is set up from the
            // restart intent, and only then are the old screens destroyed.
            settings.pause();
            ActivityController<MainActivity> old = home;
            home = Robolectric.buildActivity(MainActivity.class, restart).setup();
            settings.stop().destroy();
            old.destroy();
            // The connect label shows the start text only once the new home has found the drone
            // again, so it is polled; the language code is the failure message.
            assertTrue(choice[0], waitFor(() -> choice[1].equals(text(home.get(), R.id.act_main_btn_connect))));
            assertEquals(choice[2], text(home.get(), R.id.act_main_btn_guide));
        }
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        startDrone(80, 70);
        homeWithDrone();
        SettedActivity settings = openSettings();
        tap(settings, R.id.act_setted_tv_pickup_calibration);
        assertEquals(CalibrationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(settings, R.id.act_setted_tv_wifi_setting);
        Intent wifi = shadowOf(settings).getNextStartedActivity();
        assertEquals(WifiSettingActivity.class.getName(), wifi.getComponent().getClassName());
        // The Wi-Fi screen gets both firmware versions in one "key=value;" string.
        assertEquals("ARM_FIRMWARE_VERSION=fir=V0.5_190101;FLY_FIRMWARE_VERSION=70;", wifi.getStringExtra("deviceVersion"));
        // About and the serial row both open SerialActivity with the same app, firmware and serial
        // extras.
        for (int row : new int[]{R.id.act_setted_tv_about, R.id.act_setted_all_serial_num}) {
            tap(settings, row);
            Intent about = shadowOf(settings).getNextStartedActivity();
            assertEquals(SerialActivity.class.getName(), about.getComponent().getClassName());
            assertEquals("1.0", about.getStringExtra("app"));
            assertEquals("fir=V0.5_190101_F_70", about.getStringExtra("firmware"));
            assertEquals(drone.serial, about.getStringExtra("serial"));
        }
        tap(settings, R.id.act_setted_tv_help);
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(Constant.help, help.getStringExtra(WebViewActivity.WEB_URL));

        // the phone leaves the drone's Wi-Fi
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A DISCONNECTED Wi-Fi state in a connectivity broadcast, delivered once the main looper
        // idles. After that, calibration is refused with a toast and nothing starts.
        lost.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        idle();
        tap(settings, R.id.act_setted_tv_pickup_calibration);
        assertEquals(settings.getString(R.string.no_connect_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void leavingSettingsClosesTheLinkAndHomeFindsTheDroneAgain() throws Exception {
        startDrone(80, 70);
        MainActivity main = homeWithDrone();
        openSettings();
        assertTrue(SocketService.getInstance().mReadDone);
        tap(settings.get(), R.id.act_setted_iv_arrow_back);
        assertTrue(settings.get().isFinishing());
        // Back finishes settings. The home then restarts and resumes before settings is destroyed,
        // matching the order of a return to the previous screen.
        settings.pause();
        home.restart().resume();
        settings.stop().destroy();
        // Just after returning, the button reads connect. It switches to start_fly only after the
        // client count has been asked a second time and mIsOneDevice is set.
        assertEquals(main.getString(R.string.connect), text(main, R.id.act_main_btn_connect));
        // the link closed and a new one made, and the drone's answer that this phone is the only one
        assertTrue(waitFor(() -> MainActivity.mIsOneDevice
                && Collections.frequency(drone.commands, "CMD_GET_LIVE_CLIENT_NUM") == 2));
        assertTrue(SocketService.getInstance().mReadDone);
        assertEquals(main.getString(R.string.start_fly), text(main, R.id.act_main_btn_connect));
    }
}
