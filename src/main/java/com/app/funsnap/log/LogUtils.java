package com.app.funsnap.log;

import android.util.Log;

import com.app.funsnap.bean.Constant;

/**
 * Logs only in a debug build (Constant.DEBUG).
 */
public class LogUtils {

    public static void e(String tag, String msg) {
        if (Constant.DEBUG) {
            Log.e(tag, msg);
        }
    }
}
