package com.app.funsnap.utils;

import android.content.Context;

import com.app.funsnap.base.MyApplication;

/**
 * Closes the app's screens. They register with MyApplication.addActivity.
 */
public class AppManager {

    private static final AppManager sInstance = new AppManager();

    public static AppManager getAppManager() {
        return sInstance;
    }

    /** Finishes every open screen; the process stays, so a screen started just before still opens. */
    public void AppExit(Context context) {
        MyApplication.getInstance().onTerminate();
    }
}
