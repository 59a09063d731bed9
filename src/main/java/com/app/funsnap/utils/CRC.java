/*
 * Feeds the stream to CRC32 in 4 KB chunks; the caller opens and closes it.
 */
package com.app.funsnap.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * 固件文件校验
 */
public class CRC {

    /**
     * 读完整个流，返回其CRC32值的十进制文本
     */
    public static String fileCrc32(InputStream in) throws IOException {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            crc32.update(buffer, 0, length);
        }
        // getValue is an unsigned 32-bit value, so the text is never negative.
        return String.valueOf(crc32.getValue());
    }
}
