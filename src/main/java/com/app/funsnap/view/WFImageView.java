package com.app.funsnap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.app.funsnap.utils.WF_AVObj;
import com.wifi.IDataFromDevice;

/**
 * Shows the MJPEG video: each JPEG that the registered WF_AVObj hands on as stream type 8.
 */
public class WFImageView extends ImageView implements IDataFromDevice {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public WFImageView(Context context) {
        super(context);
    }

    public WFImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void regAVObj(WF_AVObj obj) {
        if (obj != null) {
            obj.regStreamListener(this);
        }
    }

    public void unregAVObj(WF_AVObj obj) {
        if (obj != null) {
            obj.unregStreamListener(this);
        }
    }

    @Override
    public void OnStreamInfo(int width, int height) {
    }

    /**
     * Runs on the video thread: decodes the JPEG there and shows it on the main thread.
     */
    @Override
    public void OnStream(int type, byte[] data, int length) {
        if (type != 8) {
            return;
        }
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        if (bitmap == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void OnMsg(int nCmdType, byte[] data, int length) {
    }
}
