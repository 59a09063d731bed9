// Stand-in for the camera's native SDK (com.utility): audio decoder, G.711 A-law and AAC (jcodec).
package com.utility;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.model.AudioBuffer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decodes to 16-bit little-endian PCM: mono for G.711 A-law ("audio_type" "g711a", the default),
 * stereo for ADTS AAC ("aac"), whose first frame sets up the decoder.
 */
public class WF_ACodec {
    private static final Map<Integer, Decoder> sDecoders = new ConcurrentHashMap<Integer, Decoder>();
    private static int sNextHandle = 0;

    private static class Decoder {
        boolean bAac;
        AACDecoder aac;
    }

    public static int WFAC_Init() {
        return 0;
    }

    public static int WFAC_Uninit() {
        return 0;
    }

    public static synchronized int WFAC_Create(int[] handle) {
        handle[0] = sNextHandle++;
        sDecoders.put(handle[0], new Decoder());
        return 0;
    }

    public static void WFAC_Destroy(int[] handle) {
        sDecoders.remove(handle[0]);
        handle[0] = -1;
    }

    public static int WFAC_SetProperty(int h, String name, String value) {
        Decoder d = sDecoders.get(h);
        if (d == null || !"audio_type".equals(name)) {
            return -1;
        }
        d.bAac = "aac".equals(value);
        d.aac = null;
        return 0;
    }

    /** ioPcmSize[0] comes in as the capacity of outPcm and goes out as the bytes written. */
    public static int WFAC_Decode(int h, byte[] in, int inLen, byte[] outPcm, int[] ioPcmSize) {
        Decoder d = sDecoders.get(h);
        if (d == null) {
            return -1;
        }
        if (!d.bAac) {
            int n = Math.min(inLen, ioPcmSize[0] / 2);
            for (int i = 0; i < n; i++) {
                int s = alaw2linear(in[i]);
                outPcm[2 * i] = (byte) s;
                outPcm[2 * i + 1] = (byte) (s >> 8);
            }
            ioPcmSize[0] = 2 * n;
            return 0;
        }
        try {
            if (d.aac == null) {
                d.aac = new AACDecoder(ByteBuffer.wrap(in, 0, inLen));
            }
            AudioBuffer ab = d.aac.decodeFrame(ByteBuffer.wrap(in, 0, inLen), null);
            ByteBuffer pcm = ab.getData();
            int n = 0;
            while (pcm.remaining() >= 2 && n + 4 <= ioPcmSize[0]) {
                byte lo = pcm.get();
                byte hi = pcm.get();
                for (int c = ab.getFormat().getChannels() == 1 ? 2 : 1; c > 0; c--) {
                    outPcm[n++] = lo;
                    outPcm[n++] = hi;
                }
            }
            ioPcmSize[0] = n;
            return 0;
        } catch (Exception e) {
            System.out.println("WFAC_Decode aac: " + e);
            return -1;
        }
    }

    /** ITU-T G.711 A-law to 16-bit linear. */
    static int alaw2linear(byte aVal) {
        int a = (aVal ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (a & 0x80) != 0 ? t : -t;
    }
}
