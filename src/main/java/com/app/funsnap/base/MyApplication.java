/*
 * Gives static access to the application object and keeps a list of screens that onTerminate
 * finishes together. sInstance is set in onCreate, which runs before any screen is created, so
 * getInstance returns null and getContext throws a NullPointerException if called earlier.
 */
package com.app.funsnap.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

    private static MyApplication sInstance;
    private final List<Activity> mActivityList = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    /** Remembers an open screen, so that onTerminate can close it. */
    public void addActivity(Activity activity) {
        // contains compares with equals, so registering the same screen twice keeps a single
        // entry.
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
    }

    /** Quits the app: finishes every screen added; the process stays. */
    @Override
    public void onTerminate() {
        super.onTerminate();
        for (Activity activity : mActivityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing drops the references, so finished screens are not held; screens must be added
        // again to be tracked.
        mActivityList.clear();
    }
}
