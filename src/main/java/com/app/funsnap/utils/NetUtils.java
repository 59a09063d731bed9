package com.app.funsnap.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.app.funsnap.bean.ConnectIP;

/**
 * Network helpers.
 */
public class NetUtils {
    //无人机热点的网段
    private static final String DEVICE_SUBNET = "192.168.100.";

    /**
     * True when the phone's current Wi-Fi is the drone's: the phone's or the gateway's address is
     * in the drone's subnet or is the drone found by discovery (ConnectIP.IP).
     */
    public static boolean isSunFlowerWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getDhcpInfo() == null) {
            return false;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return isDeviceAddress(intToIp(dhcpInfo.ipAddress)) || isDeviceAddress(intToIp(dhcpInfo.gateway));
    }

    private static boolean isDeviceAddress(String ip) {
        return ip.startsWith(DEVICE_SUBNET) || ip.equals(ConnectIP.IP);
    }

    private static String intToIp(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
