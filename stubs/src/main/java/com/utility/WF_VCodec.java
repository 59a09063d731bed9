// Stand-in for the camera's native SDK (com.utility): video decoder, H.264 and MPEG-4 through jcodec.
package com.utility;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decodes one access unit a call into planar I420 without padding: Y, then U, then V. The input is
 * H.264 Annex-B unless the property "input_data_type" is "mpeg4".
 */
public class WF_VCodec {
    private static final int MAX_W = 1920;
    private static final int MAX_H = 1088;
    private static final Map<Integer, Decoder> sDecoders = new ConcurrentHashMap<Integer, Decoder>();
    private static int sNextHandle = 0;

    private static class Decoder {
        VideoDecoder codec = new H264Decoder();
        byte[][] buf = new byte[][]{new byte[MAX_W * MAX_H], new byte[MAX_W * MAX_H / 4], new byte[MAX_W * MAX_H / 4]};
    }

    public static int WFVC_Init() {
        return 0;
    }

    public static int WFVC_Uninit() {
        return 0;
    }

    public static synchronized int WFVC_Create(int[] handle) {
        handle[0] = sNextHandle++;
        sDecoders.put(handle[0], new Decoder());
        return 0;
    }

    public static void WFVC_Destroy(int[] handle) {
        sDecoders.remove(handle[0]);
        handle[0] = -1;
    }

    public static int WFVC_SetProperty(int h, String name, String value) {
        Decoder d = sDecoders.get(h);
        if (d == null || !"input_data_type".equals(name)) {
            return -1;
        }
        d.codec = "mpeg4".equals(value) ? new MPEG4Decoder() : new H264Decoder();
        return 0;
    }

    /**
     * Returns 0 with a picture in outYuv420 (ioYuvSize[0] in: capacity, out: w*h*3/2) and its size
     * in outWidth/outHeight, or -1 when nothing was decoded. The RGB outputs are not filled.
     */
    public static int WFVC_Decode(int h, byte[] in, int inLen, byte[] outYuv420, int[] ioYuvSize,
                                  byte[] outRgb24, int[] ioRgb24Size, byte[] outRgb565, int[] ioRgb565Size,
                                  int[] outWidth, int[] outHeight) {
        Decoder d = sDecoders.get(h);
        if (d == null) {
            return -1;
        }
        Picture pic;
        try {
            pic = d.codec.decodeFrame(ByteBuffer.wrap(in, 0, inLen), d.buf);
        } catch (RuntimeException e) {
            System.out.println("WFVC_Decode: " + e);
            return -1;
        }
        if (pic == null) {
            return -1;
        }
        int w = pic.getCroppedWidth() & ~1;
        int hh = pic.getCroppedHeight() & ~1;
        if (w * hh * 3 / 2 > ioYuvSize[0]) {
            return -1;
        }
        int off = copyPlane(pic, 0, w, hh, outYuv420, 0);
        off = copyPlane(pic, 1, w / 2, hh / 2, outYuv420, off);
        copyPlane(pic, 2, w / 2, hh / 2, outYuv420, off);
        ioYuvSize[0] = w * hh * 3 / 2;
        outWidth[0] = w;
        outHeight[0] = hh;
        return 0;
    }

    /** jcodec keeps samples as pixel - 128; the crop starts at getStartX/Y of the luma plane. */
    private static int copyPlane(Picture pic, int plane, int w, int h, byte[] out, int off) {
        byte[] src = pic.getPlaneData(plane);
        int stride = pic.getPlaneWidth(plane);
        int shift = plane == 0 ? 0 : 1;
        int x0 = pic.getStartX() >> shift;
        int y0 = pic.getStartY() >> shift;
        for (int y = 0; y < h; y++) {
            int s = (y0 + y) * stride + x0;
            for (int x = 0; x < w; x++) {
                out[off++] = (byte) (src[s + x] + 128);
            }
        }
        return off;
    }
}
