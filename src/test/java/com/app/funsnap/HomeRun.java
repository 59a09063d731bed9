package com.app.funsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.funsnap.activity.MainActivity;
import com.app.funsnap.activity.SettedActivity;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.network.SocketService;
import com.app.funsnap.service.ArmUpdateIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the phone does around the home and settings screens in their tests: a fresh app start, the
 * stand-in drone, opening the screens and services the app starts, and waiting in real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeRun {
    drone.Drone drone;
    ActivityController<MainActivity> home;
    ActivityController<SettedActivity> settings;

    @Before
    public void freshStart() {
        // the storage of this run, and the process-wide state as a new process has it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Constant.armDirPath = Environment.getExternalStorageDirectory() + "/FwCamera";
        Constant.wifiIsConnected = false;
        Constant.fly_code_incomplete = 0;
        Constant.Frequency = "50HZ";
        Constant.armVersion = "";
        Constant.flyNewVersion = null;
        MainActivity.mIsOneDevice = false;
    }

    @After
    public void quit() {
        // the last discovery round ends (its answer, or its 2 s receive timeout) before the next test
        MainActivity.stopBrocastTimer();
        pause(drone == null ? 2100 : 300);
        SocketService.getInstance().closeSocket();
        if (drone != null) {
            drone.stop();
        }
    }

    void startDrone(int battery, int flyVersion) throws Exception {
        drone = new drone.Drone(null, battery, "V0.5_190101", flyVersion, false);
        drone.start();
    }

    /** The launcher opens the home screen (the user granted its permissions or not); the service it starts runs. */
    MainActivity openHome(boolean granted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        home = Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ArmUpdateIntentService.class, service).create().startCommand(0, 1);
        waitFor(() -> Constant.flyNewVersion != null);
        return home.get();
    }

    /** Home finds the drone and shows start-fly. */
    MainActivity homeWithDrone() throws Exception {
        MainActivity main = openHome(true);
        assertTrue(waitFor(() -> main.getString(R.string.start_fly).equals(text(main, R.id.act_main_btn_connect))));
        return main;
    }

    /** The settings row of the home screen opens the settings, which ask the drone for its state. */
    SettedActivity openSettings() {
        tap(home.get(), R.id.act_main_iv_setting);
        home.pause();
        settings = follow(SettedActivity.class);
        home.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // its second round of questions
        if (Constant.wifiIsConnected) {
            waitFor(() -> !text(settings.get(), R.id.act_setted_tv_current_arm_version).isEmpty());
        }
        return settings.get();
    }

    /** The screen the app started last, as the system opens it. */
    static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 6 s of real time for the drone and the app's threads, running the main looper meanwhile. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 6000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** Lets the app and the drone run for a while. */
    static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog in front, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits until the dialog in front shows this string. */
    static boolean dialogShows(int resId) {
        String text = RuntimeEnvironment.getApplication().getString(resId);
        return waitFor(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(text));
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
