// Stand-in for the camera's native SDK (com.wifi): payloads of the stream session's messages.
package com.wifi;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SF_PROTOCOL {
    /** Message 1, start live: three little-endian int32. */
    public static byte[] LiveStartReq(int nChannel, int nStream, int nFlags) {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(nChannel).putInt(nStream).putInt(nFlags).array();
    }

    /** Message 230: the phone's time as "yyyy-MM-dd HH:mm:ss". */
    public static byte[] setSystemTime() throws UnsupportedEncodingException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()).getBytes("UTF-8");
    }

    /** Message 200, list the SD card: no payload. */
    public static byte[] getSDFileList() {
        return new byte[0];
    }
}
