/*
 * Stores and reads booleans in the private "funsnap" preferences file; a key never set reads as
 * false.
 */
package com.app.funsnap.utils;

import android.content.Context;

public class SharePreferenceUtils {

    private static final String PREFERENCE_NAME = "funsnap";

    public static void setBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and blocks the calling thread until the file is saved.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
