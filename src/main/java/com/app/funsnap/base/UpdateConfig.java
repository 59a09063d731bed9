/*
 * Builds the update-check GET address from Constant.baseHttp and the package name; initGet must
 * run before UpdateHelper.check reads sCheckUrl.
 */
package com.app.funsnap.base;

import android.content.Context;

import com.app.funsnap.bean.Constant;

/**
 * 应用升级的配置：检查新版本的GET请求地址
 */
public class UpdateConfig {
    static String sCheckUrl;

    public static void initGet(Context context) {
        sCheckUrl = Constant.baseHttp + "?package=" + context.getPackageName();
    }
}
