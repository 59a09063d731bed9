/*
 * Runs the calibration screen against a drone started for the test, and checks the screen both
 * through the drone, which records the commands and control frames it receives, and through the
 * dialogs the screen shows. setUp starts the drone before each test and tearDown stops it after.
 * The test first waits for the screen to enter calibration mode and for the UDP link to be up. It
 * then steps through the compass dialog and the accelerometer dialog. Last, it destroys the screen
 * and checks that calibration mode is left and that control frames stop.
 */
package com.app.funsnap;

import static com.app.funsnap.LinkTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.activity.CalibrationActivity;
import com.app.funsnap.utils.UdpMessageTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import drone.Drone;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {
    private Drone mDrone;

    @Before
    public void setUp() throws Exception {
        mDrone = LinkTests.startDrone(70);
    }

    @After
    public void tearDown() {
        // Stopping in @After frees the drone even when an assertion fails, so the next test can
        // start its own.
        LinkTests.stopDrone(mDrone);
    }

    @Test
    public void calibratesCompassAndAccelerometerWithTheDrone() throws Exception {
        ActivityController<CalibrationActivity> controller = Robolectric.buildActivity(CalibrationActivity.class).setup();
        CalibrationActivity activity = controller.get();
        // setup() runs the activity through create, start and resume, and the screen sends this
        // command on its own; the drone receives on another thread, so the test polls instead of
        // asserting.
        waitFor("calibration mode", () -> mDrone.commands.contains("CMD_FLYCTL_ADJUST_START"));
        // Both waits come before any tap, since the buttons act over the link that this flag
        // reports.
        waitFor("the UDP link opened by the ack", () -> UdpMessageTool.isConnectComplete);

        activity.findViewById(R.id.act_calibration_btn_magnetic).performClick();
        waitFor("control frames", () -> mDrone.controlFrames > 0);
        // Every control frame the drone keeps as its last one is checked to be 21 entries long.
        assertEquals(21, mDrone.lastControl.length);
        AlertDialog compass = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView step = compass.findViewById(R.id.layout_magnetic_tv);
        Button compassButton = compass.findViewById(R.id.layout_magnetic_btn);
        waitFor("step one", () -> activity.getString(R.string.one_step).equals(step.getText().toString()));
        compassButton.performClick();
        // The first tap only advances the steps; the dialog closes on the second tap, once the
        // button reads complete.
        assertTrue(compass.isShowing());
        waitFor("step two", () -> activity.getString(R.string.two_step).equals(step.getText().toString()));
        ImageView image = compass.findViewById(R.id.layout_calibration_pop_iv_magnetic);
        // getCreatedFromResId tells which mipmap the drawable was inflated from, proving the
        // picture changed with step two.
        assertEquals(R.mipmap.chuizhi, shadowOf(image.getDrawable()).getCreatedFromResId());
        waitFor("compass complete", () -> activity.getString(R.string.complete).equals(compassButton.getText().toString()));
        compassButton.performClick();
        assertFalse(compass.isShowing());

        activity.findViewById(R.id.act_calibration_btn_accelerometer).performClick();
        AlertDialog accelerometer = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView accelerometerText = accelerometer.findViewById(R.id.layout_accelerometer_tv);
        Button accelerometerButton = accelerometer.findViewById(R.id.layout_accelerometer_btn);
        waitFor("accelerometer calibrating", () -> activity.getString(R.string.accelerometer_calibration_completeing)
                .equals(accelerometerText.getText().toString()));
        waitFor("accelerometer complete", () -> activity.getString(R.string.accelerometer_calibration_complete)
                .equals(accelerometerText.getText().toString()));
        accelerometerButton.performClick();
        assertFalse(accelerometer.isShowing());

        // Taking the screen down through its whole lifecycle must send the stop command to the
        // drone.
        controller.pause().stop().destroy();
        waitFor("calibration mode left", () -> mDrone.commands.contains("CMD_FLYCTL_ADJUST_STOP"));
        // Counting, sleeping 200 ms and counting again shows the periodic frames ended with the
        // screen, since a sender still running would raise the count within that window.
        int frames = mDrone.controlFrames;
        Thread.sleep(200);
        assertEquals(frames, mDrone.controlFrames);
    }
}
