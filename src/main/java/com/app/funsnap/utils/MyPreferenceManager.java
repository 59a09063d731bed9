/*
 * Reads and writes string settings in a private preferences file. The file is looked up through
 * MyApplication.getContext on each call, so this works only after the application's onCreate has
 * run.
 */
package com.app.funsnap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.funsnap.base.MyApplication;

/**
 * The app's settings (key "language": "en", "zh" or "auto"), read through the application context.
 */
public class MyPreferenceManager {

    private static final String PREFERENCE_NAME = "funsnap";

    private static SharedPreferences getPreferences() {
        return MyApplication.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void commitString(String key, String value) {
        // commit writes to disk before it returns, so calling this on the main thread blocks it
        // for the write.
        getPreferences().edit().putString(key, value).commit();
    }
}
