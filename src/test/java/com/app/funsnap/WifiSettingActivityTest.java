/*
 * Robolectric tests that drive the Wi-Fi settings screen against a Drone started for each test.
 * They cover three cases: the band shown on opening, changing the access point name and password
 * through a popup, and changing the band, which is gated by the firmware version passed in as the
 * deviceVersion extra. open() builds and sets up each activity and records its controller.
 * tearDown then takes every recorded activity through pause, stop and destroy before it stops the
 * drone. The helpers read the latest popup, wait for the band text, and search the drone's command
 * log.
 */
package com.app.funsnap;

import static com.app.funsnap.LinkTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.funsnap.activity.WifiSettingActivity;
import com.app.funsnap.network.SocketService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import drone.Drone;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingActivityTest {
    private Drone mDrone;
    /**
     * A test may open more than one activity, for example a second screen that re-reads the band.
     * This list keeps every one of them until tearDown.
     */
    private final List<ActivityController<WifiSettingActivity>> mOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mDrone = LinkTests.startDrone(70);
    }

    @After
    public void tearDown() {
        for (ActivityController<WifiSettingActivity> controller : mOpened) {
            controller.pause().stop().destroy();
        }
        LinkTests.stopDrone(mDrone);
    }

    private WifiSettingActivity open(String deviceVersion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WifiSettingActivity.class);
        // With null, no extra is added, so the screen has no firmware version at all. The refusal
        // test relies on this for its lost_get_firVersion toast.
        if (deviceVersion != null) {
            intent.putExtra("deviceVersion", deviceVersion);
        }
        mOpened.add(Robolectric.buildActivity(WifiSettingActivity.class, intent).setup());
        return mOpened.get(mOpened.size() - 1).get();
    }

    private View popupContent() {
        // Robolectric keeps the most recently shown popup, so this helper is only meaningful right
        // after the click that opens the wanted popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void waitForBand(WifiSettingActivity activity, int band) throws InterruptedException {
        TextView current = activity.findViewById(R.id.act_wifi_settings_tv_current_freq);
        // Compares the shown text with the string of the band resource, not with the resource id.
        // For example, R.string.wifi_6 passes once the TextView holds that string's text.
        waitFor("band " + activity.getString(band), () -> activity.getString(band).equals(current.getText().toString()));
    }

    private boolean sent(String prefix) {
        // A stream over a Collections.synchronizedList has to hold the list's lock by hand. The
        // drone's threads add to this list while the test reads it.
        synchronized (mDrone.commands) {
            return mDrone.commands.stream().anyMatch(c -> c.startsWith(prefix));
        }
    }

    @Test
    public void showsTheDroneBandOnOpening() throws Exception {
        waitForBand(open(null), R.string.wifi_6);
    }

    @Test
    public void changesTheDroneWifiNameAndPassword() throws Exception {
        WifiSettingActivity activity = open(null);
        activity.findViewById(R.id.act_wifi_settings_wifi_update_password).performClick();
        View popup = popupContent();
        EditText name = popup.findViewById(R.id.layout_wifi_popwin_edittext_devicename);
        EditText password = popup.findViewById(R.id.layout_wifi_popwin_edittext_password);
        // The name field is filled from the drone's reply, so the test waits for it before typing
        // its own values.
        waitFor("the drone's name", () -> mDrone.wifiName.equals(name.getText().toString()));

        // A seven-character password, with the name unchanged, gives the ap_set_msg toast, and the
        // next assert shows no name command was sent.
        password.setText("1234567");
        popup.findViewById(R.id.layout_wifi_popwin_btn_commit).performClick();
        assertEquals(activity.getString(R.string.ap_set_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(sent("CMD_SETWIFIWIFINAME"));

        name.setText("FUNSNAP_NEW");
        password.setText("secret123");
        popup.findViewById(R.id.layout_wifi_popwin_btn_commit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new name and password", () -> "FUNSNAP_NEW".equals(mDrone.wifiName) && "secret123".equals(mDrone.wifiPassword));
        // Clearing the field first means the next wait can only pass if reopening the popup
        // refilled it from the drone.
        name.setText("");
        activity.findViewById(R.id.act_wifi_settings_wifi_update_password).performClick();
        waitFor("the drone's new name", () -> "FUNSNAP_NEW".equals(name.getText().toString()));
    }

    @Test
    public void changesTheBandWhenTheFirmwareAllowsIt() throws Exception {
        WifiSettingActivity activity = open(LinkTests.versionReply(mDrone));
        activity.findViewById(R.id.act_wifi_settings_wifi_band).performClick();
        popupContent().findViewById(R.id.act_setted_tv_52).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
        waitFor("the success toast", () -> activity.getString(R.string.wifi_channel_setted_success).equals(ShadowToast.getTextOfLatestToast()));
        // After accepting a channel, the drone closes the command link, and the test expects the
        // service's mReadDone to be false then.
        assertFalse(SocketService.getInstance().mReadDone);

        // A second activity reads the band from the drone again, which proves the change stuck on
        // the drone side.
        waitForBand(open(null), R.string.wifi_52);
    }

    @Test
    public void refusesTheBandWithoutOrBelowTheNeededFirmware() throws Exception {
        WifiSettingActivity activity = open(null);
        activity.findViewById(R.id.act_wifi_settings_wifi_band).performClick();
        popupContent().findViewById(R.id.act_setted_tv_58).performClick();
        assertEquals(activity.getString(R.string.lost_get_firVersion), ShadowToast.getTextOfLatestToast());

        // A firmware reply whose fly version is 60 gives the low_24 toast rather than the
        // missing-version one.
        activity = open("ARM_FIRMWARE_VERSION=fir=" + mDrone.armVersion + ";FLY_FIRMWARE_VERSION=60;");
        activity.findViewById(R.id.act_wifi_settings_wifi_band).performClick();
        popupContent().findViewById(R.id.act_setted_tv_58).performClick();
        assertEquals(activity.getString(R.string.low_24), ShadowToast.getTextOfLatestToast());
        // Neither refusal may reach the drone as a channel command.
        assertFalse(sent("CMD_SETWIFICHANNEL"));
    }
}
