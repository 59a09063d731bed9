// Stand-in for the native object tracker (com.sunflower.tracking): the result of one tracking step.
package com.sunflower.tracking;

import android.graphics.Rect;

public class AlgTkParm {
    /** 1: pRtOut and the offsets hold this frame's result; 0: none. */
    public int bValid;
    /** The tracked box in frame pixels. */
    public Rect pRtOut = new Rect();
    /** The box centre's offset from the frame centre, and a size change (always 0 here). */
    public short detaX;
    public short detaY;
    public short detaZ;
    /** 1: tracking; 2: the target is lost. */
    public int state;
}
