package com.app.funsnap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.app.funsnap.bean.Constant;
import com.app.funsnap.utils.WF_AVObj;
import com.app.funsnap.view.WFImageView;
import com.app.funsnap.view.WFRender;
import com.app.funsnap.view.WFSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.util.concurrent.Callable;

import drone.Drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live video of the flight screen: WF_AVObj joined to the stand-in drone's camera stream as
 * MasterVideoPlayerActivity.initAV joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    private static final String ADDRESS = "sf://" + Constant.Ip + ":54188";
    private Drone mDrone;
    private WF_AVObj mAV;
    private WFRender mRender;
    private volatile byte[] mFrame;
    private volatile int mFrameWidth;
    private volatile int mFrameHeight;
    private volatile int mPcmBytes;
    private volatile AudioFormat mPcmFormat;
    private final ShadowAudioTrack.OnAudioDataWrittenListener mAudioListener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            mPcmFormat = format;
            mPcmBytes += data.length;
        }
    };

    /** initAV of the flight screen, with a renderer that keeps what reaches writeSample. */
    private int initAV() {
        WFSurfaceView surfaceView = new WFSurfaceView(RuntimeEnvironment.getApplication());
        mRender = new WFRender(surfaceView) {
            @Override
            public void writeSample(byte[] yuv, int w, int h) {
                mFrame = yuv.clone();
                mFrameWidth = w;
                mFrameHeight = h;
                super.writeSample(yuv, w, h);
            }
        };
        surfaceView.setRenderer(mRender);
        ShadowAudioTrack.addAudioDataListener(mAudioListener);
        mAV = new WF_AVObj();
        WF_AVObj.API_Init();
        mAV.API_Create(mRender);
        mAV.API_SetProperty("rtsp_transport", "udp");
        return mAV.API_Connect(ADDRESS);
    }

    private void startDrone(boolean mjpeg) throws IOException {
        mDrone = new Drone(null, 80, "V0.5_190101", 60, mjpeg);
        mDrone.start();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void h264VideoIsDecodedForTheRendererAndAudioIsPlayed() throws Exception {
        startDrone(false);
        assertEquals(0, initAV());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mFrame != null && mPcmBytes > 0;
            }
        });
        assertEquals(1280, mFrameWidth);
        assertEquals(720, mFrameHeight);
        // the picture: a plain background and a square of another brightness
        int min = 255;
        int max = 0;
        for (int i = 0; i < 1280 * 720; i += 7) {
            min = Math.min(min, mFrame[i] & 0xFF);
            max = Math.max(max, mFrame[i] & 0xFF);
        }
        assertTrue("Y plane " + min + ".." + max, max - min > 15);
        assertEquals(8000, mPcmFormat.getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, mPcmFormat.getEncoding());
        assertEquals(1, mPcmFormat.getChannelCount());
    }

    @Test
    public void mjpegFramesShowInTheImageView() throws Exception {
        startDrone(true);
        final WFImageView imageView = new WFImageView(RuntimeEnvironment.getApplication());
        assertEquals(0, initAV());
        imageView.regAVObj(mAV);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return imageView.getDrawable() != null;
            }
        });
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(1280, shown.getWidth());
        assertEquals(720, shown.getHeight());
        assertNull(mFrame);
        imageView.unregAVObj(mAV);
    }

    @Test
    public void withoutTheDroneConnectFailsAndNoPlayerRuns() {
        assertNotEquals(0, initAV());
        assertNull(mAV.getM_threadPlayVideo());
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(mAudioListener);
        if (mAV != null) {
            mRender.destroyShaders();
            mAV.API_RecordStop();
            mAV.API_Disconnect();
            mAV.API_Destroy();
            WF_AVObj.API_Uninit();
        }
        if (mDrone != null) {
            mDrone.stop();
        }
    }
}
