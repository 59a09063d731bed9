/*
 * Runs on the IntentService worker thread for each start intent. It creates Constant.armDirPath if
 * needed, copies both firmware assets there, then loads firmware.properties into
 * Constant.armVersion and Constant.flyNewVersion. An IOException stops the remaining steps, so a
 * failed copy leaves both versions as they were.
 */
package com.app.funsnap.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.app.funsnap.bean.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 固件更新服务：把应用自带的固件(assets)拷贝到FwCamera目录，并记录它们的版本，
 * 供设置页面与设备上的版本比较
 */
public class ArmUpdateIntentService extends IntentService {
    private static final String TAG = "ArmUpdateIntentService";

    public ArmUpdateIntentService() {
        super("ArmUpdateIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            File dir = new File(Constant.armDirPath);
            if (!dir.exists()) {
                // If the folder cannot be made, the FileOutputStream in copyAsset throws and the
                // catch ends the work.
                dir.mkdirs();
            }
            copyAsset(Constant.armName, new File(dir, Constant.armName));
            copyAsset(Constant.flyName, new File(dir, Constant.flyName));

            Properties properties = new Properties();
            InputStream in = getAssets().open("firmware.properties");
            properties.load(in);
            in.close();
            // getProperty returns null for a missing key, so the version is then null.
            Constant.armVersion = properties.getProperty("arm");
            Constant.flyNewVersion = properties.getProperty("fly");
            Log.e(TAG, "onHandleIntent: armVersion=" + Constant.armVersion + " flyNewVersion=" + Constant.flyNewVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyAsset(String name, File target) throws IOException {
        InputStream in = getAssets().open(name);
        // FileOutputStream truncates an existing file, so each run replaces the previous copy.
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        out.close();
        in.close();
    }
}
