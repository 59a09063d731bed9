// Stand-in for the native object tracker (com.sunflower.tracking): template matching on the Y plane.
package com.sunflower.tracking;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Keeps the luma of the box given at init (every STEP-th pixel) and looks for it in each frame
 * around its last place, by the least mean absolute difference. A best match worse than LOST_DIFF
 * means the target is lost.
 */
public class AlgTk {
    private static final int STEP = 4;
    private static final int RANGE = 64;
    private static final int LOST_DIFF = 40;
    private static int sWidth;
    private static int sHeight;
    private static Rect sBox;
    private static int[] sTemplate;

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
        return 1;
    }

    public static synchronized int AlgTk_process(Bitmap dbg, byte[] yuv, AlgTkParm out, boolean bYuv, boolean bDebug, boolean bDraw) {
        if (sBox == null) {
            out.bValid = 0;
            return -1;
        }
        int bw = sBox.width();
        int bh = sBox.height();
        long best = Long.MAX_VALUE;
        int bestX = sBox.left;
        int bestY = sBox.top;
        for (int y0 = Math.max(0, sBox.top - RANGE); y0 <= Math.min(sHeight - bh, sBox.top + RANGE); y0 += 2) {
            for (int x0 = Math.max(0, sBox.left - RANGE); x0 <= Math.min(sWidth - bw, sBox.left + RANGE); x0 += 2) {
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
        if (best / sTemplate.length > LOST_DIFF) {
            out.bValid = 0;
            out.state = 2;
            out.detaX = out.detaY = out.detaZ = 0;
            return 0;
        }
        sBox.offsetTo(bestX, bestY);
        out.bValid = 1;
        out.state = 1;
        out.pRtOut = new Rect(sBox);
        out.detaX = (short) (sBox.centerX() - sWidth / 2);
        out.detaY = (short) (sBox.centerY() - sHeight / 2);
        out.detaZ = 0;
        return 0;
    }

    public static synchronized void AlgTk_uninit(boolean bYuv) {
        sBox = null;
        sTemplate = null;
    }
}
