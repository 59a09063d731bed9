/*
 * Scaling is linear per axis: screen size over design size.
 */
package com.app.funsnap.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Scales sizes given in design pixels to the screen, once setSize has recorded both.
 */
public class AutoUtils {

    private static int sDisplayWidth;
    private static int sDisplayHeight;
    private static int sDesignWidth;
    private static int sDesignHeight;

    /**
     * Records the usable screen size and the design size; until it runs, the getters return the
     * design value unchanged.
     */
    public static void setSize(Activity activity, boolean hasStatusBar, int designWidth, int designHeight) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        sDisplayWidth = dm.widthPixels;
        sDisplayHeight = dm.heightPixels;
        if (hasStatusBar) {
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the system has no such dimen, and the full height is
            // then kept.
            if (id > 0) sDisplayHeight -= activity.getResources().getDimensionPixelSize(id);
        }
        sDesignWidth = designWidth;
        sDesignHeight = designHeight;
    }

    public static int getDisplayWidthValue(int designValue) {
        // Integer arithmetic truncates: a 1080-pixel screen with a 750 design width turns 100 into
        // 100*1080/750 = 144.
        return sDesignWidth == 0 ? designValue : designValue * sDisplayWidth / sDesignWidth;
    }

    public static int getDisplayHeightValue(int designValue) {
        return sDesignHeight == 0 ? designValue : designValue * sDisplayHeight / sDesignHeight;
    }
}
