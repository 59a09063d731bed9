// Stand-in for AutoUtils of the com.zhy autolayout library (no registry serves it): scales a view's size to the screen.
package com.zhy.autolayout.utils;

import android.view.View;
import android.view.ViewGroup;

import com.zhy.autolayout.config.AutoLayoutConifg;

public class AutoUtils {

    /** Scales the view's layout width and height, given in design pixels, to the screen. */
    public static void autoSize(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        if (lp == null || config.getDesignWidth() == 0 || config.getDesignHeight() == 0) return;
        if (lp.width > 0) lp.width = lp.width * config.getScreenWidth() / config.getDesignWidth();
        if (lp.height > 0) lp.height = lp.height * config.getScreenHeight() / config.getDesignHeight();
        view.setLayoutParams(lp);
    }
}
