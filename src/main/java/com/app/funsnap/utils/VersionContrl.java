package com.app.funsnap.utils;

import android.content.Context;

import com.app.funsnap.bean.Constant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the drone's firmware versions, from its reply
 * "ARM_FIRMWARE_VERSION=<arm>;FLY_FIRMWARE_VERSION=<fly>;", with the bundled ones
 * (Constant.armVersion, Constant.flyNewVersion) or with a given version. An ARM version reads
 * "V<major>.<minor>_<yyMMdd>", optionally after a prefix such as "fir="; a fly version is a number.
 */
public class VersionContrl {
    private static final Pattern ARM_VERSION = Pattern.compile("V(\\d+)\\.(\\d+)_(\\d+)");

    /**
     * Sets Constant.armNewVersionFlag and Constant.flyNewVersionFlag: true when the bundled
     * firmware is newer than the drone's.
     */
    public static void compareArmVersion(String deviceVersion, Context context) {
        Constant.armNewVersionFlag = armValue(Constant.armVersion) > armValue(getValue(deviceVersion, "ARM_FIRMWARE_VERSION="));
        Constant.flyNewVersionFlag = flyValue(Constant.flyNewVersion) > flyValue(getValue(deviceVersion, "FLY_FIRMWARE_VERSION="));
    }

    /**
     * Sets (and returns) Constant.flyDeviceVersionUpEqualAppointVersion: the drone's fly version is
     * at least appointVersion.
     */
    public static boolean compareFlyVersionIsUpEqualAppointVersion(String deviceVersion, int appointVersion) {
        Constant.flyDeviceVersionUpEqualAppointVersion = flyValue(getValue(deviceVersion, "FLY_FIRMWARE_VERSION=")) >= appointVersion;
        return Constant.flyDeviceVersionUpEqualAppointVersion;
    }

    /**
     * True when the drone's ARM version is lower than appointVersion (or cannot be read).
     */
    public static boolean compareArmVersionIsLowAppointVersion(String deviceVersion, String appointVersion) {
        return armValue(getValue(deviceVersion, "ARM_FIRMWARE_VERSION=")) < armValue(appointVersion);
    }

    private static String getValue(String reply, String key) {
        int start = reply == null ? -1 : reply.indexOf(key);
        if (start < 0) {
            return "";
        }
        start += key.length();
        int end = reply.indexOf(";", start);
        return end < 0 ? reply.substring(start) : reply.substring(start, end);
    }

    /**
     * "fir=V0.6_190301" gives 0_000006_190301 as one number; -1 when the text has no version.
     */
    private static long armValue(String version) {
        Matcher matcher = ARM_VERSION.matcher(version == null ? "" : version);
        if (!matcher.find()) {
            return -1;
        }
        return Long.parseLong(matcher.group(1)) * 1000000000000L + Long.parseLong(matcher.group(2)) * 1000000L
                + Long.parseLong(matcher.group(3));
    }

    private static int flyValue(String version) {
        try {
            return Integer.parseInt(version.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
