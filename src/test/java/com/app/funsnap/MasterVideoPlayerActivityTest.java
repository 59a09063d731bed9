/*
 * Runs MasterVideoPlayerActivity as the app reaches it: setUp starts a Drone, grants every
 * requested permission and builds MainActivity, then open() taps its connect button, builds the
 * flight screen from the intent it started and waits until the screen has shown the drone's
 * status. Tests act through clicks, popups and synthetic touches, and check the drone's received
 * commands, its last control frame read byte by byte with frameByte, and the screen's views,
 * toasts and dialogs. Time runs for real: idle advances the main looper and sleeps alike, so the
 * app's network threads and looper timers move together. Some checks reach private fields and the
 * main MessageQueue by reflection.
 */
package com.app.funsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.app.funsnap.activity.MainActivity;
import com.app.funsnap.activity.MasterVideoPlayerActivity;
import com.app.funsnap.activity.NewLocalActivity;
import com.app.funsnap.activity.SettedActivity;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.utils.SharePreferenceUtils;
import com.app.funsnap.utils.UdpMessageTool;
import com.app.funsnap.utils.WF_AVObj;
import com.app.funsnap.view.CustomSurfaceView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import drone.Drone;

/** The flight screen against the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MasterVideoPlayerActivityTest {
    /**
     * Gives the running test's method name, which setUp reads before starting the drone.
     */
    @Rule
    public TestName mName = new TestName();
    private Drone mDrone;
    private ActivityController<MainActivity> mHome;
    private ActivityController<MasterVideoPlayerActivity> mController;
    private MasterVideoPlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // H.264 for following, which works on the decoded picture; JPEG pictures are lighter for the rest
        Constant.WIDTH = Constant.HEIGHT = 0; // the screen's size, as a new process has it: this screen measures it
        // The stream type is chosen per test from its name, so only the follow tests pay for H.264
        // decoding.
        mDrone = new Drone(null, 80, "V0.5_190101", 60, !mName.getMethodName().startsWith("follow"));
        mDrone.start();
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the package requests is granted before the home screen opens, leaving
        // it nothing to ask for.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        mHome = Robolectric.buildActivity(MainActivity.class).setup();
        open();
    }

    /** The screen as the home screen's connect button opens it once the drone is found. */
    private void open() {
        // Connect opens the flight screen only once the drone is found and
        // MainActivity.mIsOneDevice holds, as HomeTest shows for the two-phone case.
        waitFor(() -> Constant.wifiIsConnected && MainActivity.mIsOneDevice);
        mHome.get().findViewById(R.id.act_main_btn_connect).performClick();
        // Robolectric records the started intent without launching it, so the screen is built from
        // that intent with whatever extras the home screen put in it.
        mController = Robolectric.buildActivity(MasterVideoPlayerActivity.class,
                shadowOf(mHome.get()).getNextStartedActivity()).setup();
        mActivity = mController.get();
        // settled once it has shown the drone's status: control frames alone may still come from
        // the timer of the screen before, which a status packet handled after its onDestroy restarts
        waitFor(() -> mDrone.controlFrames > 0 && text(R.id.act_master_tv_battery).equals(mDrone.battery + "%"));
    }

    @After
    public void tearDown() {
        // Tests that leave or reopen the screen have destroyed it already, and an activity is
        // destroyed only once.
        if (!mActivity.isDestroyed()) mController.pause().stop().destroy();
        mHome.pause().stop().destroy();
        // Work posted during the destroys runs while the drone still answers, and only then does
        // the drone stop.
        idle(100);
        mDrone.stop();
    }

    private static void idle(long ms) {
        // The looper's clock moves by the same amount as the real sleep that follows, keeping its
        // delayed messages in step with the background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the screen in real time until the condition holds, at most 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is checked before each 50 ms idle, so a condition that never holds fails
        // after about 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    private <T extends View> T view(int id) {
        // The generic return lets callers assign to any view type without a cast.
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // The 50 ms idle lets work the click posts to the main looper run before the caller
        // checks.
        idle(50);
    }

    /** A view of the popup that opened last. */
    private View popup(int id) {
        // Only the last opened popup is found, so each call must follow the action that opened the
        // popup it needs.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.getContentView().findViewById(id);
    }

    private int frameByte(int i) {
        // Masking with 0xFF reads the byte unsigned, so a centred axis reads 128 rather than -128.
        return mDrone.lastControl[i] & 0xFF;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and meta state 0; the event's time is now, and each call builds a fresh
        // event.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void photoVideoAndAlbum() {
        click(R.id.act_master_iv_camera);
        waitFor(() -> mActivity.getString(R.string.talke_photo_success).equals(ShadowToast.getTextOfLatestToast()));
        // The photo success toast comes after the drone has received CMD_Control_Photograph.
        assertTrue(mDrone.commands.contains("CMD_Control_Photograph"));
        ImageView thumbnail = view(R.id.act_master_iv_thumbnail);
        // The thumbnail changes from R.mipmap.ablumzhanwei once the new photo has been fetched.
        waitFor(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != R.mipmap.ablumzhanwei);

        File videos = new File(mDrone.sdCard, "DCIM/VIDEO");
        // The video files already on the drone's card are counted first, so exactly one new file
        // marks the recording.
        int count = videos.list().length;
        click(R.id.act_master_iv_video);
        // The record timer reads 00:01 one second in, while the record flag is visible.
        waitFor(() -> text(R.id.act_master_tv_record_text).equals("00:01"));
        assertEquals(View.VISIBLE, view(R.id.act_master_ll_record_flag).getVisibility());
        click(R.id.act_master_iv_video);
        // Stopping adds one file to DCIM/VIDEO on the drone's card, and the flag then becomes
        // INVISIBLE.
        waitFor(() -> videos.list().length == count + 1);
        waitFor(() -> view(R.id.act_master_ll_record_flag).getVisibility() == View.INVISIBLE);

        click(R.id.act_master_iv_thumbnail);
        // A tap on the thumbnail opens NewLocalActivity.
        assertEquals(NewLocalActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sdCardTelemetryAndTips() {
        // The battery is read live from status packets, so changing the drone's field is enough to
        // change the label.
        mDrone.battery = 55;
        waitFor(() -> text(R.id.act_master_tv_battery).equals("55%"));
        waitFor(() -> text(R.id.act_master_tv_sdcard).equals("100%"));
        assertEquals("GPS-10", text(R.id.act_master_tv_gpsStar));
        assertEquals("0.0m", text(R.id.act_master_tv_height));
        assertEquals("0m/s", text(R.id.act_master_tv_speed));
        assertEquals("0m", text(R.id.act_master_tv_distance));
        // The remote-control icon shows its connected image.
        assertEquals(R.mipmap.remote_control_connect, shadowOf(((ImageView) view(R.id.act_master_iv_remote_control)).getDrawable()).getCreatedFromResId());
        // The bottom message layout appears on its own and shows the hoverGPS tip.
        waitFor(() -> view(R.id.act_master_topMessageLayoutBottom).getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.hoverGPS), text(R.id.act_master_tv_showexception));
    }

    @Test
    public void sticksAndJapanLayout() {
        View left = view(R.id.act_master_leftRockerCopy);
        // Bytes 4 to 7 of the control frame are the stick axes, each 128 while no stick is
        // touched.
        waitFor(() -> frameByte(4) == 128 && frameByte(5) == 128 && frameByte(6) == 128 && frameByte(7) == 128);
        int frames = mDrone.controlFrames;
        idle(1000);
        // Over one real second at least 20 frames arrive; at one frame each 30 ms some 33 would
        // come, and 20 leaves room for timing.
        assertTrue(mDrone.controlFrames - frames >= 20); // one each 30 ms
        // The stick's centre is taken as (c, c) from its width alone; moving to y 0 pushes the
        // stick fully up.
        float c = left.getWidth() / 2f;
        touch(left, MotionEvent.ACTION_DOWN, c, c);
        touch(left, MotionEvent.ACTION_MOVE, c, 0);
        // In the default layout, fully up on the left stick drives byte 6 to 255 while byte 5
        // stays at 128.
        waitFor(() -> frameByte(6) == 255 && frameByte(5) == 128);

        click(R.id.act_master_tv_flight_setted);
        popup(R.id.layout_popwin_flight_american_handle).performClick();
        // The finger is still held up; in the American layout the same stick drives byte 5 instead
        // and byte 6 returns to 128.
        waitFor(() -> frameByte(5) == 255 && frameByte(6) == 128);

        // Each round closes the screen, stores japanKey and reopens through open(); with true the
        // left stick up drives byte 5, with false byte 6 as in the default.
        for (boolean japan : new boolean[]{true, false}) { // the next visit, then one after a factory reset
            mController.pause().stop().destroy();
            // The preference is written through the closed activity, which still serves as the
            // Context for it.
            SharePreferenceUtils.setBoolean(mActivity, Constant.japanKey, japan);
            open();
            touch(view(R.id.act_master_leftRockerCopy), MotionEvent.ACTION_DOWN, c, c);
            touch(view(R.id.act_master_leftRockerCopy), MotionEvent.ACTION_MOVE, c, 0);
            waitFor(() -> frameByte(japan ? 5 : 6) == 255 && frameByte(japan ? 6 : 5) == 128);
        }
    }

    @Test
    public void sticksRecentreWhenTheTouchIsCancelled() {
        View left = view(R.id.act_master_leftRockerCopy), right = view(R.id.act_master_rightRockerCopy);
        float c = left.getWidth() / 2f;
        for (View stick : new View[]{left, right}) {
            touch(stick, MotionEvent.ACTION_DOWN, c, c);
            touch(stick, MotionEvent.ACTION_MOVE, c, 0);
        }
        // Each stick pushed fully up sets its own byte, 5 for one and 6 for the other, so both
        // reach 255.
        waitFor(() -> frameByte(5) == 255 && frameByte(6) == 255);
        // the system takes the touch back (a parent's intercept, a system gesture): as a lift
        for (View stick : new View[]{left, right}) touch(stick, MotionEvent.ACTION_CANCEL, c, 0);
        waitFor(() -> frameByte(5) == 128 && frameByte(6) == 128);

        // The orientation sensor is added to the shadow SensorManager before gravity mode is
        // switched on, so the screen finds a sensor to listen to.
        click(R.id.act_master_tv_flight_setted);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        popup(R.id.layout_popwin_flight_gravitymodel_switch).performClick();
        // A down followed straight away by a cancel leaves no finger on the right stick.
        touch(right, MotionEvent.ACTION_DOWN, c, c);
        touch(right, MotionEvent.ACTION_CANCEL, c, c);
        // A reading of 30 on the second axis tilts the phone, as gravity mode would steer by.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{0, 30, 0}).build());
        int frames = mDrone.controlFrames;
        // More than two new frames must pass after the tilt, so the byte below is read after the
        // screen has had time to react.
        waitFor(() -> mDrone.controlFrames > frames + 2);
        assertEquals(128, frameByte(4)); // no finger on the stick: the tilt moves nothing
    }

    @Test
    public void takeOffReturnLowBatteryAndLand() {
        click(R.id.act_master_iv_flystart);
        // The take-off button asks first, showing start_ensure in a popup.
        assertEquals(mActivity.getString(R.string.start_ensure), ((TextView) popup(R.id.act_master_popwin_tv)).getText());
        popup(R.id.act_master_popwin_btn_sure).performClick();
        // The drone climbs to 10.0 m and the screen shows that height.
        waitFor(() -> mDrone.flying && text(R.id.act_master_tv_height).equals("10.0m"));

        // A battery of 25 raises the low-power dialog while the drone flies.
        mDrone.battery = 25;
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_lowpower_return_no).performClick();
        // Declining the return leaves bit 0x01 of byte 8 clear.
        assertEquals(0, frameByte(8) & 0x01);
        waitFor(() -> mActivity.getString(R.string.low_power_hight_tips).equals(text(R.id.act_master_tv_showexception)));
        mDrone.battery = 80; // the low-power tip comes first while the battery is low

        click(R.id.act_master_iv_onekeyreturn);
        // The one-key return button also asks first, showing start_onekeyreturn.
        assertEquals(mActivity.getString(R.string.start_onekeyreturn), ((TextView) popup(R.id.act_master_popwin_onekeyreturn_tv)).getText());
        popup(R.id.act_master_popwin_onekeyreturn_btn_sure).performClick();
        waitFor(() -> mActivity.getString(R.string.onekeyreturning).equals(text(R.id.act_master_tv_showexception)));
        // The drone lands on its own, and fly_status goes back to 0.
        waitFor(() -> !mDrone.flying && Constant.fly_status == 0);
        click(R.id.act_master_iv_flystart);
        // A tap on take-off during the return only shows the landing_tips toast, and the tip then
        // reads onekeyreturncomplete.
        assertEquals(mActivity.getString(R.string.landing_tips), ShadowToast.getTextOfLatestToast());
        waitFor(() -> mActivity.getString(R.string.onekeyreturncomplete).equals(text(R.id.act_master_tv_showexception)));
    }

    @Test
    public void landThroughThePopup() {
        click(R.id.act_master_iv_flystart);
        popup(R.id.act_master_popwin_btn_sure).performClick();
        // fly_status reaches 2 once the take-off has gone through.
        waitFor(() -> Constant.fly_status == 2);
        idle(2100);
        click(R.id.act_master_iv_flystart);
        // In flight the same button asks to land, with stop_ensure, and confirming lands the
        // drone.
        assertEquals(mActivity.getString(R.string.stop_ensure), ((TextView) popup(R.id.act_master_popwin_tv)).getText());
        popup(R.id.act_master_popwin_btn_sure).performClick();
        waitFor(() -> !mDrone.flying && Constant.fly_status == 0);
    }

    @Test
    public void flightSettingsReachTheDroneAndStay() {
        click(R.id.act_master_tv_flight_setted);
        // The gravity switch is fetched now, while this popup is the latest, because other popups
        // open before it is clicked.
        View gravity = popup(R.id.layout_popwin_flight_gravitymodel_switch);
        popup(R.id.layout_popwin_flight_gear_switch).performClick();
        popup(R.id.layout_popwin_flight_ultra_switch).performClick();
        popup(R.id.layout_popwin_flight_fragyuck_switch).performClick();
        // the control frames (UDP) and the command (TCP) come on their own ways, in either order
        waitFor(() -> (frameByte(3) & 0x03) == 0x03 && mDrone.commands.contains("CMD_SET_FLYCTL_CMD|CMD_FRAGYUCK:1;"));
        // Three seconds later the two low bits of byte 3 are still set and CMD_FRAGYUCK:0 was
        // never sent, so later status packets don't turn the settings back.
        idle(3000);
        assertEquals(0x03, frameByte(3) & 0x03);
        assertFalse(mDrone.commands.contains("CMD_SET_FLYCTL_CMD|CMD_FRAGYUCK:0;"));

        // The geofence popup opened from the flight popup sets 50, which is sent as
        // CMD_Geo_Fence:50 and then stored in Constant.GeofenceValue.
        popup(R.id.layout_popwin_flight_ll).performClick();
        popup(R.id.layout_popwin_tv_50).performClick();
        popup(R.id.layout_popwin_geofence_btn_sure).performClick();
        waitFor(() -> mDrone.commands.contains("CMD_SET_FLYCTL_CMD|CMD_Geo_Fence:50;"));
        waitFor(() -> Constant.GeofenceValue == 50);

        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        gravity.performClick();
        View right = view(R.id.act_master_rightRockerCopy);
        // A finger held on the right stick lets the tilt act; with no finger it moves nothing.
        touch(right, MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{0, 30, 0}).build());
        // The pitch event moves byte 4 off its centre value.
        waitFor(() -> frameByte(4) != 128);
    }

    @Test
    public void smartModesShowWhileTheDroneRunsThem() {
        // Each row holds a mode's button, its bit in byte 8 and the resource of its running icon.
        int[][] modes = {{R.id.act_master_tv_towering, 0x08, R.mipmap.bit_towering_running},
                {R.id.act_master_tv_growing, 0x10, R.mipmap.bit_growing_running},
                {R.id.act_master_tv_surround, 0x40, R.mipmap.bit_surround_running}};
        ImageView running = view(R.id.act_master_iv_function_running);
        for (int[] mode : modes) {
            click(mode[0]);
            // The mode's bit is set, its running icon shows, and when the drone finishes the icon
            // is GONE and the bit clear again.
            waitFor(() -> (frameByte(8) & mode[1]) != 0);
            waitFor(() -> running.getVisibility() == View.VISIBLE && shadowOf(running.getDrawable()).getCreatedFromResId() == mode[2]);
            waitFor(() -> running.getVisibility() == View.GONE && (frameByte(8) & mode[1]) == 0);
        }
        click(R.id.act_master_tv_spiral);
        // Tapping spiral turns its text opaque red.
        assertEquals(0xffff0000, ((TextView) view(R.id.act_master_tv_spiral)).getCurrentTextColor());
    }

    /** Turns follow on and draws a box on the square. */
    private void followTheSquare() throws Exception {
        click(R.id.act_master_tv_smart_mode);
        popup(R.id.layout_popwin_smartmode_follow_switch).performClick();
        // Follow sets 0x80 in byte 8 and 0x20 in byte 2, and hides flyContrlLayout.
        waitFor(() -> (frameByte(8) & 0x80) != 0 && (frameByte(2) & 0x20) != 0);
        assertEquals(View.GONE, view(R.id.act_master_flyContrlLayout).getVisibility());

        // the square is the brighter part of the decoded picture (1280x720); the screen is half as big
        Field av = MasterVideoPlayerActivity.class.getDeclaredField("m_objAV");
        av.setAccessible(true);
        WF_AVObj player = (WF_AVObj) av.get(mActivity);
        waitFor(() -> (player.getM_threadPlayVideo().getOut_yuv420_2alg()[0] & 0xFF) > 120);
        byte[] yuv = player.getM_threadPlayVideo().getOut_yuv420_2alg();
        // The box starts inverted, mins at 1280 and 720 and maxes at 0, so the first pixel over
        // 165 sets all four; every 4th pixel of every 4th row is sampled. For a square over x
        // 600..700 and y 300..400 the box becomes {600, 300, 700, 400}.
        int[] box = {1280, 720, 0, 0};
        for (int y = 0; y < 720; y += 4) {
            for (int x = 0; x < 1280; x += 4) {
                if ((yuv[y * 1280 + x] & 0xFF) > 165) {
                    box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        CustomSurfaceView overlay = view(R.id.act_master_customSurfaceView);
        // Robolectric gives the overlay no surface: set it up as a phone would, without its drawing threads
        overlay.surfaceCreated(overlay.getHolder());
        overlay.surfaceDestroyed(overlay.getHolder());
        // The box is halved to the 640 by 360 dp screen and inset by 4, so the drag stays inside
        // the square: x 600 becomes a touch at 304.
        touch(overlay, MotionEvent.ACTION_DOWN, box[0] / 2f + 4, box[1] / 2f + 4);
        touch(overlay, MotionEvent.ACTION_MOVE, box[2] / 2f - 4, box[3] / 2f - 4);
        touch(overlay, MotionEvent.ACTION_UP, box[2] / 2f - 4, box[3] / 2f - 4);
    }

    @Test
    public void followTracksTheMovingSquare() throws Exception {
        followTheSquare();
        // going round the middle, the square's offset from the centre swings from right to left
        int[] seen = {0, 0};
        waitFor(() -> {
            // Bytes 9 and 10 form a big-endian signed 16-bit offset: 0xFF then 0xB0 gives -80.
            short dx = (short) (frameByte(9) << 8 | frameByte(10));
            seen[0] = Math.min(seen[0], dx);
            seen[1] = Math.max(seen[1], dx);
            // seen keeps the lowest and highest offsets, and the wait ends once the square has
            // been seen past 80 on both sides.
            return seen[0] < -80 && seen[1] > 80;
        });
        click(R.id.act_master_tv_smart_mode);
        popup(R.id.layout_popwin_smartmode_follow_switch).performClick();
        // Turning follow off clears its bit and zeroes the offset, and flyContrlLayout shows
        // again.
        waitFor(() -> (frameByte(8) & 0x80) == 0 && frameByte(9) == 0 && frameByte(10) == 0);
        assertEquals(View.VISIBLE, view(R.id.act_master_flyContrlLayout).getVisibility());
    }

    @Test
    public void followEndsWhenTheSquareIsLost() throws Exception {
        followTheSquare();
        // A non-zero offset shows tracking has begun before the square disappears.
        waitFor(() -> frameByte(9) != 0 || frameByte(10) != 0);
        mDrone.square = false;
        // Losing the square hides the overlay, brings the controls back and clears both follow
        // bits.
        waitFor(() -> view(R.id.act_master_customSurfaceView).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.act_master_flyContrlLayout).getVisibility());
        waitFor(() -> (frameByte(8) & 0x80) == 0 && (frameByte(2) & 0x20) == 0);
        // Bytes 9 to 14 all return to 0.
        for (int i = 9; i <= 14; i++) assertEquals(0, frameByte(i));
        click(R.id.act_master_tv_smart_mode);
        // The follow switch in a newly opened popup is unchecked.
        assertFalse(((Switch) popup(R.id.layout_popwin_smartmode_follow_switch)).isChecked());
    }

    @Test
    public void boxOverlayDrawsWithoutASurfaceAndStopsWithIt() {
        click(R.id.act_master_tv_smart_mode);
        popup(R.id.layout_popwin_smartmode_follow_switch).performClick();
        CustomSurfaceView overlay = view(R.id.act_master_customSurfaceView);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        // Robolectric's holder gives no canvas, as a phone's gives none once its surface is going
        overlay.surfaceCreated(overlay.getHolder());
        // The threads are captured now, because the overlay's fields may change once the surface
        // goes.
        Thread render = overlay.mPre_thread, boxes = overlay.mAuto_thread;
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 200, 150);
        idle(2000); // the drawing threads run on (long enough to be compiled), the render thread drawing the drag
        // The render thread survives the drag although the holder gives it no canvas.
        assertTrue(render.isAlive());
        overlay.surfaceDestroyed(overlay.getHolder());
        // surfaceDestroyed ends both drawing threads.
        waitFor(() -> !render.isAlive() && !boxes.isAlive());
    }

    @Test
    public void gestureControlRunsTheRecogniser() {
        click(R.id.act_master_tv_smart_mode);
        popup(R.id.layout_popwin_smartmode_gesture_control_switch).performClick();
        // Gesture control sets 0x20 in byte 8 and shows myFrameLayout; switching it off clears the
        // bit.
        waitFor(() -> (frameByte(8) & 0x20) != 0);
        assertEquals(View.VISIBLE, view(R.id.act_master_myFrameLayout).getVisibility());
        click(R.id.act_master_tv_smart_mode);
        popup(R.id.layout_popwin_smartmode_gesture_control_switch).performClick();
        waitFor(() -> (frameByte(8) & 0x20) == 0);
    }

    @Test
    public void gimbalTapLongPressAndRelease() {
        View up = view(R.id.act_master_iv_scemeTop);
        // A tap on the upper button sends direc=1,state=1.
        up.performClick();
        View down = view(R.id.act_master_iv_scemeDown);
        // A long press on the lower button sends direc=2,state=2 and its release sends
        // direc=2,state=3; the click that follows the long press sends no direc=2,state=1.
        down.performLongClick();
        touch(down, MotionEvent.ACTION_UP, 1, 1);
        down.performClick();
        waitFor(() -> mDrone.commands.contains("CMD_Control_Motor|direc=2,state=3"));
        assertTrue(mDrone.commands.contains("CMD_Control_Motor|direc=1,state=1"));
        assertTrue(mDrone.commands.contains("CMD_Control_Motor|direc=2,state=2"));
        assertFalse(mDrone.commands.contains("CMD_Control_Motor|direc=2,state=1"));
    }

    @Test
    public void startChecksReconnectAndLeave() throws Exception {
        // On opening, the screen asks for the flight-code state and sets the drone's date.
        waitFor(() -> mDrone.commands.contains("CMD_GET_FLYCTL_CODE_STATE")
                && mDrone.commands.stream().anyMatch(c -> c.startsWith("CMD_ARGSETTINGDateSet:")));

        mDrone.stop();
        // Stopping the drone makes Constant.socketServiceConnect false.
        waitFor(() -> !Constant.socketServiceConnect);
        // The command list is cleared, so only the commands of the reconnect are seen.
        mDrone.commands.clear();
        int frames = mDrone.controlFrames;
        mDrone.start();
        // A pause and resume reconnects: the firmware version is asked again and new control
        // frames arrive.
        mController.pause().resume();
        waitFor(() -> mDrone.commands.contains("CMD_GET_FIRMWARE_VERSION") && mDrone.controlFrames > frames);

        click(R.id.act_master_iv_back);
        mController.pause().stop().destroy();
        // Leaving sends CMD_RTP_TS_TRANS_STOP and clears UdpMessageTool.isConnectComplete.
        waitFor(() -> mDrone.commands.contains("CMD_RTP_TS_TRANS_STOP"));
        assertFalse(UdpMessageTool.isConnectComplete);
    }

    @Test
    public void incompleteFirmwareOpensSettingsAndWifiLossShows() {
        mDrone.flyCodeComplete = false; // the screen asks 3 s after it opens
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog's positive button opens SettedActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(SettedActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // A disconnected Wi-Fi NetworkInfo, sent twice in a connectivity broadcast.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        for (int i = 0; i < 2; i++) { // the first one, sent at registration on a phone, is skipped
            mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
            idle(50);
        }
        // The latest dialog then shows the wifi_disconnect message.
        assertEquals(mActivity.getString(R.string.wifi_disconnect),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Object field(String name) {
        // Reflection failures become AssertionError, so the helper needs no checked exception and
        // can be called inside BooleanSupplier lambdas.
        try {
            Field f = MasterVideoPlayerActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(mActivity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many messages of this kind wait in the main looper for the screen's handler. */
    private int queued(int what) {
        try {
            Field head = MessageQueue.class.getDeclaredField("mMessages");
            Field next = Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            int n = 0;
            // The queue's private list starts at mMessages and links through Message.next; only
            // messages for the screen's mHandler with the given what are counted.
            for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
                if (m.getTarget() == field("mHandler") && m.what == what) n++;
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void streamRestartsKeepOnePollEachAndLeavingEndsThem() {
        int frameRate = 0x69, recording = 0x73;
        // the stream's start and the check 3 s after opening have both set the drone's time
        waitFor(() -> queued(frameRate) == 1 && mDrone.commands.toString().split("DateSet:").length > 2);
        mDrone.commands.clear();
        // The connect8888 event restarts the stream, which sets the date again.
        EventBus.getDefault().post(new EventBusMessage("connect8888", null)); // the link is back: the stream restarts
        waitFor(() -> mDrone.commands.toString().contains("CMD_ARGSETTINGDateSet:"));
        // Exactly one frame-rate message and one recording message stay queued after the restart,
        // so it adds no second polling chain.
        assertEquals(1, queued(frameRate));
        assertEquals(1, queued(recording));
        mController.pause().stop().destroy();
        // Destroying the screen removes its pending frame-rate message.
        assertEquals(0, queued(frameRate));
    }

    @Test
    public void gestureControlKeepsRunningWhenBackOnBeforeItsLoopEndedAndWhenTheWifiDrops() throws Exception {
        click(R.id.act_master_tv_smart_mode);
        Switch gesture = (Switch) popup(R.id.layout_popwin_smartmode_gesture_control_switch);
        gesture.performClick();
        // mOpenCvThread is set once gesture control starts its loop.
        waitFor(() -> field("mOpenCvThread") != null);
        Thread loop = (Thread) field("mOpenCvThread");
        // The test holds the WF_AVObj class monitor and waits until the loop thread's lock info
        // shows it blocked on that same monitor, matched by identity hash, before switching off
        // and on again.
        synchronized (WF_AVObj.class) { // a slow frame: the loop waits to copy it
            ThreadInfo info;
            long end = System.currentTimeMillis() + 10000;
            while ((info = ManagementFactory.getThreadMXBean().getThreadInfo(loop.getId())).getLockInfo() == null
                    || info.getLockInfo().getIdentityHashCode() != System.identityHashCode(WF_AVObj.class)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
            gesture.performClick();
            gesture.performClick();
        }
        idle(200);
        // After the quick off and on the switch is checked, the same loop thread runs and
        // mOpencvMode is true.
        assertTrue(gesture.isChecked() && loop.isAlive() && (boolean) field("mOpencvMode"));
        loseTheWifi();
        Thread.sleep(300); // no picture: the loop waits for the next player rather than flood the screen with results
        // With no picture, the loop thread lives on and at most one 0x77 message waits in the
        // queue.
        assertTrue(loop.isAlive() && queued(0x77) <= 1);
    }

    /** The phone leaves the drone's Wi-Fi: the screen disconnects the player. */
    private void loseTheWifi() {
        // The drone stops first, so no packets arrive after the loss.
        mDrone.stop();
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        for (int i = 0; i < 2; i++) { // the first one, sent at registration on a phone, is skipped
            mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
            // Each broadcast gets 200 ms for the screen to handle it.
            idle(200);
        }
    }

    @Test
    public void aBoxDrawnWithTheWifiLostStartsNoFollow() {
        loseTheWifi();
        click(R.id.act_master_tv_smart_mode);
        popup(R.id.layout_popwin_smartmode_follow_switch).performClick();
        CustomSurfaceView overlay = view(R.id.act_master_customSurfaceView);
        // The overlay's surface is set up and taken down as in followTheSquare.
        overlay.surfaceCreated(overlay.getHolder());
        overlay.surfaceDestroyed(overlay.getHolder());
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 200, 200);
        touch(overlay, MotionEvent.ACTION_UP, 200, 200);
        // With the Wi-Fi lost, the drawn box leaves startFollow false.
        assertFalse((boolean) field("startFollow"));
    }
}
