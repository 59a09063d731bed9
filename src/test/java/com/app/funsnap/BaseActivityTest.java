/*
 * Robolectric tests of the drone status links and of BaseActivity. UdpMessageTool and
 * TcpMessageTool get hand-built frames over real sockets and must report init errors, the link's
 * end and each frame in order to a Handler. Other tests check that dealUdpMessageStatus spreads a
 * frame into Constant, that switchLanguage changes later screens and that AppExit finishes
 * registered screens. statusFrame, battery and tcpFrame build the frames, and Frames holds posted
 * messages until the test lets the main looper run them.
 */
package com.app.funsnap;

import static com.app.funsnap.LinkTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.app.funsnap.activity.BaseActivity;
import com.app.funsnap.activity.WebViewActivity;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.utils.AppManager;
import com.app.funsnap.utils.TcpMessageTool;
import com.app.funsnap.utils.UdpMessageTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A 28-byte status frame as the drone sends it. */
    private static byte[] statusFrame() {
        // After the 0x55 head: status 2, battery 87, height 0x0123 = 291, distance 0x0205 = 517,
        // speed 7, 11 satellites, two flag bytes, a sensor byte, remote 0, magnetic 2, gyroscope
        // 1, version 0x47 and geofence 0x0096 = 150; bytes 18 to 25 stay 0.
        int[] fields = {0x55, 2, 87, 0x01, 0x23, 0x02, 0x05, 7, 11,
                0b10100101, 0b01010010, 0b00001010, 0, 2, 1, 0x47, 0x00, 0x96};
        byte[] frame = new byte[28];
        for (int i = 0; i < fields.length; i++) frame[i] = (byte) fields[i];
        // Byte 26 is the XOR of bytes 1 to 25, with the head left out.
        for (int i = 1; i <= 25; i++) frame[26] ^= frame[i];
        frame[27] = (byte) 0xAA;
        return frame;
    }

    /** The frame with another battery percent in byte 2, its XOR checksum at sumAt kept right. */
    private static byte[] battery(byte[] frame, int percent, int sumAt) {
        // XOR-ing out the old percent and XOR-ing in the new one keeps the checksum valid without
        // recomputing it.
        frame[sumAt] ^= frame[2] ^ (byte) percent;
        frame[2] = (byte) percent;
        return frame;
    }

    /** The 18-byte frame of the TCP status link: bytes 0..15 as above, XOR of 1..15, 0xAA. */
    private static byte[] tcpFrame(int percent) {
        // copyOf keeps bytes 0 to 17; bytes 16 and 17, the geofence in the long frame, are then
        // overwritten by the checksum and the tail.
        byte[] frame = Arrays.copyOf(statusFrame(), 18);
        frame[16] = 0;
        for (int i = 1; i <= 15; i++) frame[16] ^= frame[i];
        frame[17] = (byte) 0xAA;
        return battery(frame, percent, 16);
    }

    /** A screen's handler for a status link: frames counted as they are posted, read as the main thread handles them. */
    private static class Frames extends Handler {
        /**
         * Counted on the sending thread, hence atomic; the lists are touched only while the main
         * looper handles messages.
         */
        final AtomicInteger posted = new AtomicInteger();
        final List<Integer> what = new ArrayList<>();
        final List<Integer> batteries = new ArrayList<>();

        Frames() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // sendMessage and sendToTarget reach this method on the sender's thread, so frames are
            // counted before the main thread handles them.
            if (msg.obj instanceof byte[]) posted.incrementAndGet();
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            what.add(msg.what);
            // Byte 2 is the battery percent; the values used stay below 128, so the signed byte
            // reads as the percent.
            if (msg.obj instanceof byte[]) batteries.add((int) ((byte[]) msg.obj)[2]);
        }

        /** Keeps the main thread busy until n frames are posted, then handles them. */
        void handleAfter(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 8000;
            while (posted.get() < n) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            // Runs the queued messages in the order they were posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** UdpMessageTool as the flight and calibration screens open it. */
    @Test
    public void udpStatusLinkReportsABusyPortAndKeepsEachFrame() throws Exception {
        ConnectIP.IP = System.getProperty("device.ip"); // the drone that discovery found
        Frames frames = new Frames();
        // Holding 4647 makes the first init fail; the socket closes at the end of the try, which
        // frees the port for the second init.
        try (DatagramSocket other = new DatagramSocket(4647)) { // another program holds the port
            UdpMessageTool.getInstance().init(frames);
            waitFor("the init error", () -> frames.what.contains(UdpMessageTool.NET_UDP_INIT_ERROR));
        }
        UdpMessageTool.getInstance().init(frames);
        waitFor("the link", () -> UdpMessageTool.isConnectComplete);
        try (DatagramSocket drone = new DatagramSocket()) {
            for (int percent : new int[]{50, 40}) {
                // Two frames go to 4647 on loopback with battery 50 then 40, each with its
                // checksum kept right.
                drone.send(new DatagramPacket(battery(statusFrame(), percent, 26), 28, InetAddress.getLoopbackAddress(), 4647));
            }
            frames.handleAfter(2);
        } finally {
            UdpMessageTool.getInstance().close();
        }
        assertEquals(Arrays.asList(50, 40), frames.batteries);
    }

    /** TcpMessageTool as the flight screen starts it again on its init error, against a drone socket of the test's own. */
    @Test
    public void tcpStatusLinkReportsItsEndsAndKeepsEachFrame() throws Exception {
        TcpMessageTool.HOST = System.getProperty("device.ip");
        Frames frames = new Frames();
        TcpMessageTool.getInstance().init(frames); // nothing listens yet
        waitFor("the init error", () -> frames.what.contains(TcpMessageTool.NET_TCP_INIT_ERROR));
        assertFalse(TcpMessageTool.isConnectComplete);
        // Backlog 1 on HOST itself; the 5 s accept timeout turns a connect that never comes into
        // an exception instead of a hang.
        try (ServerSocket server = new ServerSocket(4647, 1, InetAddress.getByName(TcpMessageTool.HOST))) {
            server.setSoTimeout(5000);
            TcpMessageTool.getInstance().init(frames);
            Socket drone = server.accept();
            // No delay and the 100 ms pause make the first 7 bytes go out alone, so the tool must
            // join 7 and 11 bytes into one 18-byte frame.
            drone.setTcpNoDelay(true);
            OutputStream out = drone.getOutputStream();
            byte[] first = tcpFrame(50);
            out.write(first, 0, 7); // one frame in two segments
            Thread.sleep(100);
            out.write(first, 7, 11);
            // Two frames written back to back may arrive joined, so the tool must also split them.
            out.write(tcpFrame(40));
            out.write(tcpFrame(30));
            frames.handleAfter(3);
            assertEquals(Arrays.asList(50, 40, 30), frames.batteries);

            // Closing the drone's side must end the link and clear isConnectComplete.
            drone.close();
            waitFor("the end of the link", () -> !TcpMessageTool.isConnectComplete);
            TcpMessageTool.getInstance().init(frames);
            // accept succeeds only if the restarted init connects again within the 5 s timeout.
            server.accept().close();
        }
    }

    @Test
    public void statusFrameFillsConstant() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.dealUdpMessageStatus(statusFrame());

        // Two-byte values are big-endian: height 0x01, 0x23 gives 1*256 + 35 = 291.
        assertEquals(2, Constant.fly_status);
        assertEquals(87, Constant.batteryPrecent);
        assertEquals(291, Constant.fly_height);
        assertEquals(517, Constant.fly_horizotal);
        assertEquals(7, Constant.fly_speed);
        assertEquals(11, Constant.gps_star_num);
        // flags 1: 1010 0101
        assertEquals(1, Constant.return_hover_status);
        // Flags are read from the top bit: return_hover_status is bit 7, return_status bit 6, down
        // to hight_low_gear at bit 0; flags 2 follows the same order.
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
        // gps, barometric, flow and accer are bits 3 to 0 of the sensor byte, whose whole value is
        // also kept as 10.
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
        // 0xFF sits where the long frame keeps the geofence's low byte.
        tcpFrame[16] = (byte) 0xFF;
        activity.dealUdpMessageStatus(tcpFrame);
        assertEquals(40, Constant.batteryPrecent);
        // The geofence stays 150, so for an 18-byte frame byte 16 is not read as the geofence.
        assertEquals(150, Constant.GeofenceValue);
    }

    /** en and zh fix the language of the screens opened next; auto follows the system's (here Chinese). */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void languageChoiceChangesTheScreensOpenedNext() throws Exception {
        final BaseActivity settings = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Each step changes the shown text, so a choice that had no effect would fail.
        String[] choices = {"en", "zh", "en", "auto"};
        String[] shown = {"Cancel", "取消", "Cancel", "取消"};
        for (int i = 0; i < choices.length; i++) {
            final String choice = choices[i];
            // the home screen calls it from its timer thread
            Thread thread = new Thread(() -> settings.switchLanguage(choice));
            // join makes sure the choice is stored before the next screen is built.
            thread.start();
            thread.join();
            BaseActivity next = Robolectric.buildActivity(BaseActivity.class).setup().get();
            assertEquals(choice, shown[i], next.getString(R.string.cancel));
        }
    }

    /** Quitting (AppExit, as the settings screen does) closes the screens that registered themselves. */
    @Test
    public void quitFinishesTheRegisteredScreens() {
        // Only WebViewActivity is expected to have registered; the plain BaseActivity built next
        // serves as the unregistered one.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        BaseActivity unregistered = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AppManager.getAppManager().AppExit(unregistered);
        assertTrue(web.isFinishing());
        // The activity passed to AppExit is not finished by it.
        assertFalse(unregistered.isFinishing());
    }
}
