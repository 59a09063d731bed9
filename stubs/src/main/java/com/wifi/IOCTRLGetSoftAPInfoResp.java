// Stand-in for the camera's native SDK (com.wifi): message 6, the soft-AP Wi-Fi of the device.
package com.wifi;

import java.nio.charset.StandardCharsets;

/** ssid[32], NUL-padded UTF-8, then the encryption type and the channel. */
public class IOCTRLGetSoftAPInfoResp {
    private String mSsid = "";
    private int mEncType;
    private int mChannel;

    public IOCTRLGetSoftAPInfoResp(byte[] data) {
        if (data == null || data.length < 34) {
            return;
        }
        int n = 0;
        while (n < 32 && data[n] != 0) {
            n++;
        }
        mSsid = new String(data, 0, n, StandardCharsets.UTF_8);
        mEncType = data[32] & 0xFF;
        mChannel = data[33] & 0xFF;
    }

    public String get_ssid() {
        return mSsid;
    }

    public int get_enctype() {
        return mEncType;
    }

    public int get_signal_channel() {
        return mChannel;
    }
}
