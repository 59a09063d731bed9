// Stand-in for GSYVideoPlayer's OrientationUtils (not served): turns the player's screen between portrait and landscape.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;
import android.view.View;

public class OrientationUtils {
    private Activity mActivity;
    private OrientationEventListener mOrientationEventListener;
    private boolean mClick;

    public OrientationUtils(Activity activity, View player) {
        mActivity = activity;
        // Until the user picks an orientation with the button, the screen follows the sensor.
        mOrientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int rotation) {
                // After resolveByClick the sensor is ignored for good here; GSYVideoPlayer's class
                // follows it again once the device turns to the chosen orientation.
                if (mClick || rotation == ORIENTATION_UNKNOWN) {
                    return;
                }
                boolean landscape = (rotation > 60 && rotation < 120) || (rotation > 240 && rotation < 300);
                mActivity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        };
        mOrientationEventListener.enable();
    }

    public void resolveByClick() {
        mClick = true;
        if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void releaseListener() {
        mOrientationEventListener.disable();
    }
}
