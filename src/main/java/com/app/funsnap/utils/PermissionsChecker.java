/*
 * Answers whether any of a set of runtime permissions is still ungranted, checking them one by one
 * through ContextCompat against the application context taken at construction.
 */
package com.app.funsnap.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 检查权限的工具类
 */
public class PermissionsChecker {
    private final Context mContext;

    public PermissionsChecker(Context context) {
        // The application context is kept so that a checker held for a long time does not hold the
        // activity that made it.
        mContext = context.getApplicationContext();
    }

    /**
     * 判断权限集合，缺少任意一个权限时返回true
     */
    public boolean lacksPermissions(String... permissions) {
        // With no permissions given, the loop does not run and the result is false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
