/*
 * Connects a WF_AVObj to a Drone's camera stream through initAV and checks what the player
 * delivers: decoded H.264 frames caught by an overriding WFRender and PCM audio caught by a
 * ShadowAudioTrack listener, MJPEG frames shown in a WFImageView, a second player running beside
 * the first, an HTTP MJPEG source, and a failed connect with no drone. The volatile fields are
 * written from the player's callbacks and read by await on the test thread. tearDown removes the
 * audio listener, then releases the renderer's shaders, stops recording, disconnects, destroys and
 * uninitialises the player, and stops the drone, skipping the player steps when initAV never ran.
 */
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
import com.wifi.IDataFromDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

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
    /**
     * Every test connects to port 54188 of Constant.Ip under the sf scheme; the HTTP test expects
     * this address to fail before it switches source.
     */
    private static final String ADDRESS = "sf://" + Constant.Ip + ":54188";
    private Drone mDrone;
    private WF_AVObj mAV;
    private WFRender mRender;
    /**
     * Holds a copy of the last Y-plane buffer handed to writeSample, so the test reads a fixed
     * frame rather than the player's own buffer; null means no frame has reached the renderer.
     */
    private volatile byte[] mFrame;
    private volatile int mFrameWidth;
    private volatile int mFrameHeight;
    /**
     * Grows by the length of every AudioTrack write; any value above zero shows that audio reached
     * playback.
     */
    private volatile int mPcmBytes;
    private volatile AudioFormat mPcmFormat;
    /**
     * Registered in initAV and removed in tearDown, so a listener from one test never counts the
     * audio of the next.
     */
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
        // The override records the frame and size and then still calls the real writeSample, so
        // rendering goes on as usual.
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
        // The static API_Init runs before API_Create, and tearDown pairs it with API_Uninit.
        WF_AVObj.API_Init();
        mAV.API_Create(mRender);
        // The RTSP transport is set before API_Connect, which returns 0 on success as the tests
        // assert.
        mAV.API_SetProperty("rtsp_transport", "udp");
        return mAV.API_Connect(ADDRESS);
    }

    private void startDrone(boolean mjpeg) throws IOException {
        // The last argument chooses an MJPEG camera stream when true and H.264 when false.
        mDrone = new Drone(null, 80, "V0.5_190101", 60, mjpeg);
        mDrone.start();
    }

    /**
     * Each round idles the main looper, so work the player posts to it, such as the image view's
     * drawable, gets done; the 20 s deadline is checked before the 50 ms sleep.
     */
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
        // The decoded H.264 frame is 1280 by 720.
        assertEquals(1280, mFrameWidth);
        assertEquals(720, mFrameHeight);
        // the picture: a plain background and a square of another brightness
        int min = 255;
        int max = 0;
        // Every 7th byte of the Y plane, the first 1280*720 bytes, is sampled; a spread of more
        // than 15 between darkest and brightest shows a real picture rather than a flat frame.
        for (int i = 0; i < 1280 * 720; i += 7) {
            min = Math.min(min, mFrame[i] & 0xFF);
            max = Math.max(max, mFrame[i] & 0xFF);
        }
        assertTrue("Y plane " + min + ".." + max, max - min > 15);
        // The played audio is 8000 Hz, 16-bit PCM, one channel.
        assertEquals(8000, mPcmFormat.getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, mPcmFormat.getEncoding());
        assertEquals(1, mPcmFormat.getChannelCount());
    }

    @Test
    public void mjpegFramesShowInTheImageView() throws Exception {
        startDrone(true);
        // The image view is made before the connect and registered with the player only after it
        // succeeds.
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
        // MJPEG pictures reach the image view and never pass through writeSample, so the renderer
        // has seen no frame.
        assertNull(mFrame);
        // The view is unregistered before tearDown destroys the player it listens to.
        imageView.unregAVObj(mAV);
    }

    /** The flight screen makes a second player when the first can't reconnect; the first keeps the audio device. */
    @Test
    public void aSecondPlayerGoesOnWithoutTheAudioDevice() throws Exception {
        startDrone(true);
        assertEquals(0, initAV());
        // The first player's audio is already flowing before the second player connects.
        await(() -> mPcmBytes > 0);
        final AtomicInteger pictures = new AtomicInteger();
        WF_AVObj second = new WF_AVObj();
        second.regStreamListener(new IDataFromDevice() {
            public void OnStreamInfo(int width, int height) {
            }

            public void OnStream(int type, byte[] data, int length) {
                // Only stream callbacks of type 8 are counted; the other callbacks are left empty.
                if (type == 8) pictures.incrementAndGet();
            }

            public void OnMsg(int nCmdType, byte[] data, int length) {
            }
        });
        // Created with no renderer, so its frames reach only the listener registered above.
        second.API_Create(null);
        assertEquals(0, second.API_Connect(ADDRESS));
        await(() -> pictures.get() >= 3); // each picture comes with its sound
        // m_threadPlayAudio is private and read by reflection; the second player's audio thread is
        // alive although the first player holds the audio device.
        Field audio = WF_AVObj.class.getDeclaredField("m_threadPlayAudio");
        audio.setAccessible(true);
        assertTrue(((Thread) audio.get(second)).isAlive());
        // The second player is torn down here because tearDown only handles mAV.
        second.API_Disconnect();
        second.API_Destroy();
    }

    /** An MJPEG camera over HTTP, where the flight screen goes when the drone names such a URL; its first picture is damaged. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mjpegOverHttpGoesOnAfterADamagedFirstPicture() throws Exception {
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64 by 48 JPEG encoded with ImageIO serves as every good picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Port 0 lets the system pick a free port, with a backlog of 1, bound to Constant.Ip so
        // the player reaches it at the drone's address.
        try (final ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName(Constant.Ip))) {
            Thread server = new Thread(() -> {
                try (Socket s = camera.accept(); OutputStream out = s.getOutputStream()) {
                    // A multipart/x-mixed-replace reply with boundary f, each part a separate
                    // picture.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=f\r\n\r\n".getBytes());
                    // The first part is plain text labelled as a JPEG; every later part is the
                    // real JPEG, repeated until a write fails when the player hangs up.
                    for (byte[] part = "not a picture".getBytes(); ; part = jpeg.toByteArray()) {
                        Thread.sleep(100); // the player is running by the first
                        out.write(("--f\r\nContent-Type: image/jpeg\r\nContent-Length: " + part.length + "\r\n\r\n").getBytes());
                        out.write(part);
                        out.write("\r\n".getBytes());
                    }
                } catch (Exception e) {
                    // the player hung up
                }
            });
            // A daemon thread, so its endless loop can't keep the JVM alive after the test.
            server.setDaemon(true);
            server.start();
            final WFImageView imageView = new WFImageView(RuntimeEnvironment.getApplication());
            // initAV still creates the player and renderer even though its connect fails, so the
            // same player can be registered and reconnected.
            assertNotEquals(0, initAV()); // no drone on the stream's own port
            imageView.regAVObj(mAV);
            assertEquals(0, mAV.API_Connect("http://" + Constant.Ip + ":" + camera.getLocalPort() + "/"));
            await(() -> imageView.getDrawable() != null);
            // A width of 64 shows a good picture was decoded after the damaged first one.
            assertEquals(64, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void withoutTheDroneConnectFailsAndNoPlayerRuns() {
        assertNotEquals(0, initAV());
        // A failed connect leaves the video play thread null.
        assertNull(mAV.getM_threadPlayVideo());
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(mAudioListener);
        if (mAV != null) {
            // mRender is set whenever mAV is, since initAV creates both before connecting.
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
