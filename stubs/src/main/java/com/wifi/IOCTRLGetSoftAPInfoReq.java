// Stand-in for the camera's native SDK (com.wifi): payload of message 7, set the soft-AP Wi-Fi.
package com.wifi;

import java.nio.charset.StandardCharsets;

/** ssid[32] and pwd[64], NUL-padded UTF-8, then the encryption type, the channel and 2 bytes 0. */
public class IOCTRLGetSoftAPInfoReq {
    public static byte[] toBytes(String ssid, String pwd, byte encType, byte channel) {
        byte[] req = new byte[100];
        put(req, 0, 32, ssid);
        put(req, 32, 64, pwd);
        req[96] = encType;
        req[97] = channel;
        return req;
    }

    static void put(byte[] dst, int off, int max, String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, dst, off, Math.min(b.length, max - 1));
    }
}
