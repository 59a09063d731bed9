package com.app.funsnap.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * OpenGL ES 2.0 surface for the live video. WFRender draws on it, and only when a frame arrives.
 */
public class WFSurfaceView extends GLSurfaceView {

    public WFSurfaceView(Context context) {
        this(context, null);
    }

    public WFSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
