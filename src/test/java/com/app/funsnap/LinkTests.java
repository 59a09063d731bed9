/*
 * Static helpers shared by link tests: startDrone starts a Drone and sets the globals discovery
 * would set, ConnectIP.IP from the device.ip system property and Constant.wifiIsConnected, so app
 * code connects without scanning; stopDrone closes the SocketService socket and then the drone;
 * versionReply builds the firmware-version reply text for a drone; waitFor fails after 8 s.
 */
package com.app.funsnap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.network.SocketService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import drone.Drone;

/**
 * Shared steps of the drone-link tests: a stand-in drone found as discovery would find it, and
 * waiting in real time while the main looper runs.
 */
final class LinkTests {
    private LinkTests() {
    }

    static Drone startDrone(int flyVersion) throws Exception {
        Drone drone = new Drone(null, 80, "V0.5_190101", flyVersion, false);
        drone.start();
        ConnectIP.IP = System.getProperty("device.ip");
        Constant.wifiIsConnected = true;
        return drone;
    }

    static void stopDrone(Drone drone) {
        SocketService.getInstance().closeSocket();
        drone.stop();
    }

    static String versionReply(Drone drone) {
        return "ARM_FIRMWARE_VERSION=fir=" + drone.armVersion + ";FLY_FIRMWARE_VERSION=" + drone.flyVersion + ";";
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            // Each round sleeps 20 ms of real time for the network threads and advances the main
            // looper by the same 20 ms so posted and delayed work on it runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
