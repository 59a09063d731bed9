/*
 * Renders I420 video on the GL thread of a WFSurfaceView. writeSample copies each frame under this
 * object's lock and asks for a render. onDrawFrame uploads a new frame's three planes into
 * textures and draws one quad over the whole view. onSurfaceCreated builds the program and
 * textures, and destroyShaders frees them through the view's event queue.
 */
package com.app.funsnap.view;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws planar I420 frames (Y, then U, then V) over the whole WFSurfaceView: three luminance
 * textures and a shader that turns YUV into RGB.
 */
public class WFRender implements GLSurfaceView.Renderer {
    private static final String TAG = "WFRender";
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    /**
     * Y is shifted by 0.0625 and scaled by 1.164 to spread video-range luma over 0 to 1; U and V
     * are centred on 0.5 before being mixed into red, green and blue.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTex;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform sampler2D vTex;\n"
            + "void main() {\n"
            + "  float y = 1.164 * (texture2D(yTex, vTexCoord).r - 0.0625);\n"
            + "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}\n";
    // x, y, u, v of a strip over the whole view; the picture's first row is at the top
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};
    private final WFSurfaceView mView;
    private final FloatBuffer mQuad;
    /**
     * Empty until the first frame; onDrawFrame and onSurfaceCreated read an empty array as no
     * frame yet.
     */
    private byte[] mYuv = new byte[0];
    private int mWidth;
    private int mHeight;
    /**
     * Set by writeSample and cleared once the planes are uploaded, so a redraw without a new frame
     * reuses the textures.
     */
    private boolean mNewFrame;
    private int mProgram;
    private final int[] mTextures = new int[3];

    public WFRender(WFSurfaceView view) {
        mView = view;
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
    }

    /**
     * Keeps a copy of the frame, because the caller reuses its buffer, and asks for a draw.
     */
    public void writeSample(byte[] yuv, int w, int h) {
        synchronized (this) {
            // An I420 frame holds w*h luma bytes and two quarter-size chroma planes; for example,
            // 640x480 gives 307200 + 2*76800 = 460800 bytes.
            int size = w * h * 3 / 2;
            // The buffer is reallocated only when the frame size changes.
            if (mYuv.length != size) {
                mYuv = new byte[size];
            }
            System.arraycopy(yuv, 0, mYuv, 0, size);
            mWidth = w;
            mHeight = h;
            mNewFrame = true;
        }
        // WFSurfaceView renders only when dirty, so without this call nothing is drawn; it runs
        // outside the lock because it only marks the view.
        mView.requestRender();
    }

    /**
     * Frees the program and the textures on the GL thread.
     */
    public void destroyShaders() {
        // GL calls must run on the thread that owns the context, so the deletion is queued to the
        // view's GL thread.
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // A zero program means there is nothing to free, so a second call does nothing,
                // and so does a call before the surface exists.
                if (mProgram != 0) {
                    GLES20.glDeleteProgram(mProgram);
                    GLES20.glDeleteTextures(3, mTextures, 0);
                    mProgram = 0;
                }
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        GLES20.glGenTextures(3, mTextures, 0);
        for (int tex : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        synchronized (this) {
            // A new surface brings fresh textures, so a frame already kept is marked new and is
            // uploaded into them on the next draw.
            mNewFrame = mYuv.length > 0;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mProgram == 0) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        synchronized (this) {
            if (mYuv.length == 0) {
                return;
            }
            if (mNewFrame) {
                mNewFrame = false;
                // Rows are read with no padding; at the default alignment of 4, chroma rows of an
                // odd half-width, e.g. 322/2 = 161 bytes, would be misread.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                int ySize = mWidth * mHeight;
                // The planes sit back to back: for 640x480, U starts at 307200 and V at 307200*5/4
                // = 384000, each 76800 bytes long; slice gives each upload a buffer that starts at
                // its plane.
                upload(0, ByteBuffer.wrap(mYuv, 0, ySize), mWidth, mHeight);
                upload(1, ByteBuffer.wrap(mYuv, ySize, ySize / 4).slice(), mWidth / 2, mHeight / 2);
                upload(2, ByteBuffer.wrap(mYuv, ySize * 5 / 4, ySize / 4).slice(), mWidth / 2, mHeight / 2);
            }
        }
        String[] names = {"yTex", "uTex", "vTex"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            // Sampler i reads texture unit i, the unit its plane was uploaded to.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, names[i]), i);
        }
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mQuad.position(0);
        // Each vertex is four floats, 16 bytes: the position comes from float 0 and the texture
        // coordinate from float 2 of the same buffer.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int i, ByteBuffer plane, int w, int h) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
        // A failed compile is only logged; the shader is still attached, and the link result is
        // not checked.
        if (ok[0] == 0) {
            Log.e(TAG, "loadShader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
