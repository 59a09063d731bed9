// Stand-in for the native gesture recogniser (com.app.opencvcompile): the result of one frame.
package com.app.opencvcompile;

public class AlgPatternsBean {
    public PointBean[] ptArr;
    /** Boxes in ptArr[0..n_rt). */
    public int n_rt;
    /** 2: landing gesture, 3: photo gesture, other: none. */
    public int event;
}
