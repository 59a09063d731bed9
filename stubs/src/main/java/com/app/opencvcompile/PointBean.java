// Stand-in for the native gesture recogniser (com.app.opencvcompile): one box it found.
package com.app.opencvcompile;

public class PointBean {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    /** 1 and 2 are gesture classes; the layout draws them red and green. */
    public int lable;
}
