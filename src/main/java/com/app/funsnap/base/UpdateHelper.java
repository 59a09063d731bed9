/*
 * Checks for a newer app version on a new thread. check reads the installed versionCode, GETs
 * UpdateConfig.sCheckUrl with 5 s connect and read timeouts, and parses the first response line as
 * the latest versionCode. Results go to the main thread through mHandler: noUpdate when the
 * server's number is not higher, and onCheckError for any exception. The listener is captured when
 * check is called, so a later setUpdateListener does not change a check already running. A newer
 * version is only logged.
 */
package com.app.funsnap.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.app.funsnap.interfacer.UpdateListener;
import com.app.funsnap.type.UpdateType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用升级：向服务器(UpdateConfig的地址)查询最新的版本号(versionCode)，
 * 不比当前版本新时回调noUpdate，请求失败时回调onCheckError
 */
public class UpdateHelper {
    private static final String TAG = "UpdateHelper";
    private static UpdateHelper instance;
    private UpdateType mUpdateType;
    private UpdateListener mUpdateListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized UpdateHelper getInstance() {
        if (instance == null) {
            instance = new UpdateHelper();
        }
        return instance;
    }

    public UpdateHelper setUpdateType(UpdateType type) {
        mUpdateType = type;
        return this;
    }

    public UpdateHelper setUpdateListener(UpdateListener listener) {
        mUpdateListener = listener;
        return this;
    }

    public void check(final Context context) {
        final UpdateListener listener = mUpdateListener;
        new Thread() {
            @Override
            public void run() {
                // Stays -1 unless a status line was read, so failures before a response, such as a
                // timeout, report -1.
                int code = -1;
                try {
                    int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    HttpURLConnection connection = (HttpURLConnection) new URL(UpdateConfig.sCheckUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException(connection.getResponseMessage());
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // Example: a body of "42" gives 42. With an empty body readLine returns null,
                    // and the NullPointerException, like a NumberFormatException for text, reaches
                    // the catch with code 200.
                    int latest = Integer.parseInt(reader.readLine().trim());
                    reader.close();
                    connection.disconnect();
                    if (latest <= current) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.noUpdate();
                            }
                        });
                    } else {
                        Log.e(TAG, "check: " + mUpdateType + " found version " + latest);
                    }
                } catch (final Exception e) {
                    final int errorCode = code;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCheckError(errorCode, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }.start();
    }
}
