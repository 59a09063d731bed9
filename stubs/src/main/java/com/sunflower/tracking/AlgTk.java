// Stand-in for the native object tracker (com.sunflower.tracking): template matching on the Y plane.
package com.sunflower.tracking;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Keeps the luma of the box given at init (every STEP-th pixel) and looks for it in each frame
 * around its last place, by the least mean absolute difference, coarsely and then to the pixel. A
 * best match that differs more than the template's own contrast (its mean deviation from its mean,
 * at least MIN_LOST_DIFF) means the target is lost.
 */
public class AlgTk {
    private static final int STEP = 4;
    private static final int RANGE = 128;
    private static final int MIN_LOST_DIFF = 6;
    private static int sWidth;
    private static int sHeight;
    private static Rect sBox;
    private static int[] sTemplate;
    private static long sLostDiff;

    public static synchronized int AlgTk_init(Bitmap dbg, byte[] yuv, int w, int h, Rect roi, boolean bYuv, boolean bDebug, boolean bDraw) {
        Rect r = new Rect(roi);
        if (yuv == null || !r.intersect(0, 0, w, h) || r.width() < STEP || r.height() < STEP) {
            return 0;
        }
        sWidth = w;
        sHeight = h;
        sBox = r;
        sTemplate = new int[(r.width() / STEP) * (r.height() / STEP)];
        int i = 0;
        for (int y = 0; y < r.height() / STEP; y++) {
            for (int x = 0; x < r.width() / STEP; x++) {
                sTemplate[i++] = yuv[(r.top + y * STEP) * w + r.left + x * STEP] & 0xFF;
            }
        }
        long sum = 0;
        for (int v : sTemplate) {
            sum += v;
        }
        long dev = 0;
        for (int v : sTemplate) {
            dev += Math.abs(v * sTemplate.length - sum);
        }
        sLostDiff = Math.max(MIN_LOST_DIFF, dev / sTemplate.length / sTemplate.length);
        return 1;
    }

    public static synchronized int AlgTk_process(Bitmap dbg, byte[] yuv, AlgTkParm out, boolean bYuv, boolean bDebug, boolean bDraw) {
        if (sBox == null) {
            out.bValid = 0;
            return -1;
        }
        int[] pos = {sBox.left, sBox.top};
        search(yuv, pos, RANGE, STEP);
        long best = search(yuv, pos, STEP - 1, 1);
        if (best / sTemplate.length > sLostDiff) {
            out.bValid = 0;
            out.state = 2;
            out.detaX = out.detaY = out.detaZ = 0;
            return 0;
        }
        sBox.offsetTo(pos[0], pos[1]);
        out.bValid = 1;
        out.state = 1;
        out.pRtOut = new Rect(sBox);
        out.detaX = (short) (sBox.centerX() - sWidth / 2);
        out.detaY = (short) (sBox.centerY() - sHeight / 2);
        out.detaZ = 0;
        return 0;
    }

    /** Moves pos to the best place within range of it, every step pixels; returns its difference. */
    private static long search(byte[] yuv, int[] pos, int range, int step) {
        int bw = sBox.width();
        int bh = sBox.height();
        long best = Long.MAX_VALUE;
        int bestX = pos[0];
        int bestY = pos[1];
        for (int y0 = Math.max(0, pos[1] - range); y0 <= Math.min(sHeight - bh, pos[1] + range); y0 += step) {
            for (int x0 = Math.max(0, pos[0] - range); x0 <= Math.min(sWidth - bw, pos[0] + range); x0 += step) {
                long sad = 0;
                int i = 0;
                for (int y = 0; y < bh / STEP && sad < best; y++) {
                    int row = (y0 + y * STEP) * sWidth + x0;
                    for (int x = 0; x < bw / STEP; x++) {
                        sad += Math.abs((yuv[row + x * STEP] & 0xFF) - sTemplate[i++]);
                    }
                }
                if (sad < best) {
                    best = sad;
                    bestX = x0;
                    bestY = y0;
                }
            }
        }
        pos[0] = bestX;
        pos[1] = bestY;
        return best;
    }

    public static synchronized void AlgTk_uninit(boolean bYuv) {
        sBox = null;
        sTemplate = null;
    }
}
