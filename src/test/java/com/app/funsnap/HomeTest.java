/*
 * Drives MainActivity through the helpers of HomeRun: openHome builds the screen, tap and text act
 * on its views, startDrone and the drone field run the drone that discovery finds, and waitFor and
 * pause let the app's background work catch up. The tests cover the connect button's popup and its
 * route to the Wi-Fi settings, the one-phone rule taken from the drone's live-client count, the
 * screens and folders the home screen opens or makes, the double-back exit, and how a refusal of
 * permissions finishes both PermissionsActivity and the home screen.
 */
package com.app.funsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.funsnap.activity.GuideActivity;
import com.app.funsnap.activity.MainActivity;
import com.app.funsnap.activity.MasterVideoPlayerActivity;
import com.app.funsnap.activity.OutLocalPhoneActivity;
import com.app.funsnap.activity.PermissionsActivity;
import com.app.funsnap.activity.WebViewActivity;
import com.app.funsnap.bean.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The home screen against the stand-in drone. */
public class HomeTest extends HomeRun {

    @Test
    public void discoveryFindsTheDroneAndWithoutOneOffersTheWifiSettings() throws Exception {
        // No drone runs yet, so the button still carries the connect label.
        MainActivity main = openHome(true);
        assertEquals(main.getString(R.string.connect), text(main, R.id.act_main_btn_connect));

        // With no drone found, the connect button opens a popup rather than the flight screen; its
        // go-to-set button closes it and starts the system Wi-Fi settings for a result.
        tap(main, R.id.act_main_btn_connect);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        tap(popup.getContentView(), R.id.act_popwindown_btn_go_to_set);
        assertFalse(popup.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // The second tap shows the same PopupWindow object again, which is why the reference taken
        // above can still be checked; its back button only closes it.
        tap(main, R.id.act_main_btn_connect);
        assertTrue(popup.isShowing());
        tap(popup.getContentView(), R.id.act_popwindown_btn_back);
        assertFalse(popup.isShowing());

        // Once the drone runs, discovery turns the label from connect to start_fly; waitFor polls
        // because discovery answers asynchronously.
        startDrone(80, 70);
        assertTrue(waitFor(() -> main.getString(R.string.start_fly).equals(text(main, R.id.act_main_btn_connect))));
    }

    @Test
    public void aSecondPhoneOnTheDroneIsToldOnceAndOnePhoneOpensTheFlightScreen() throws Exception {
        startDrone(80, 70);
        // The count is set before the screen opens, so the reply to the first
        // CMD_GET_LIVE_CLIENT_NUM already reports two phones.
        drone.liveClients = 2;
        MainActivity main = openHome(true);
        String twoDevices = main.getString(R.string.two_devices);
        assertTrue(waitFor(() -> Constant.wifiIsConnected && drone.commands.contains("CMD_GET_LIVE_CLIENT_NUM")));
        // After the pause the label is still connect and no toast has appeared, so discovery alone
        // never shows the two-device warning.
        pause(300);
        assertEquals(main.getString(R.string.connect), text(main, R.id.act_main_btn_connect));
        assertEquals(0, ShadowToast.shownToastCount());

        tap(main, R.id.act_main_btn_connect);
        // The warning comes only when the user taps connect; the count is checked after a further
        // pause so that a repeated toast would be caught.
        assertTrue(waitFor(() -> twoDevices.equals(ShadowToast.getTextOfLatestToast())));
        pause(300);
        assertEquals(1, ShadowToast.shownToastCount());

        // With one client the next tap asks again and the label turns to start_fly; only a tap on
        // start_fly starts MasterVideoPlayerActivity.
        drone.liveClients = 1;
        tap(main, R.id.act_main_btn_connect);
        assertTrue(waitFor(() -> main.getString(R.string.start_fly).equals(text(main, R.id.act_main_btn_connect))));
        tap(main, R.id.act_main_btn_connect);
        assertEquals(MasterVideoPlayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeOpensItsScreensMakesItsFoldersAndExitsOnDoubleBack() throws Exception {
        MainActivity main = openHome(true);
        TextView registration = main.findViewById(R.id.act_main_tv_real_name_registration);
        Spanned tips = (Spanned) registration.getText();
        // The first URLSpan of the registration tip is clicked directly, as a tap on the link
        // would; the home screen routes it to its own WebViewActivity with the address in the
        // WEB_URL extra.
        tips.getSpans(0, tips.length(), URLSpan.class)[0].onClick(registration);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://uas.caac.gov.cn/login", web.getStringExtra(WebViewActivity.WEB_URL));
        tap(main, R.id.act_main_btn_guide);
        assertEquals(GuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, R.id.act_main_iv_pic);
        assertEquals(OutLocalPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Opening the home screen has already made FwCamera with its photo, video and cache
        // folders on external storage; the folder name is the assertion message, so a failure
        // names the missing one.
        File camera = new File(Environment.getExternalStorageDirectory(), "FwCamera");
        for (String folder : new String[]{"FwPhoto", "FwVideo", "FwCache"}) {
            assertTrue(folder, new File(camera, folder).isDirectory());
        }

        // One KeyEvent serves both presses: the first only shows please_click_again and leaves the
        // activity running, the second straight after finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.please_click_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedPermissionsCloseTheApp() throws Exception {
        // With false, the permissions stay ungranted and the home screen starts
        // PermissionsActivity for a result.
        MainActivity main = openHome(false);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Robolectric records started activities without running them, so PermissionsActivity is
        // built from the same intent and set up, which makes it request its permissions.
        ActivityController<PermissionsActivity> permissions = Robolectric.buildActivity(PermissionsActivity.class, asked.intent).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions.get()).getLastRequestedPermission();
        // Every requested permission is answered with PERMISSION_DENIED, one entry per name, so
        // the two arrays have the same length.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        permissions.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertTrue(permissions.get().isFinishing());
        // The denied screen's result code is handed back to the home screen by hand, and on that
        // result the home screen finishes too.
        shadowOf(main).receiveResult(asked.intent, shadowOf(permissions.get()).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
