// Stand-in for the native gesture recogniser (com.app.opencvcompile): its model is the product's own
// and can't be had, so this stand-in finds no gesture.
package com.app.opencvcompile;

import android.graphics.Bitmap;

public class CaffeMobile {
    /** Returns -1: no model is loaded. */
    public int AlgGesture_Init(String protoPath, String modelPath) {
        return -1;
    }

    /** Reports no box and no gesture. */
    public int AlgGesture_Process(Bitmap dbg, byte[] yuv, int w, int h, AlgPatternsBean out, boolean bDebug) {
        out.n_rt = 0;
        out.event = 0;
        return 0;
    }
}
