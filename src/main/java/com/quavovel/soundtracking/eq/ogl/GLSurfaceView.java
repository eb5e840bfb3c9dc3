package com.quavovel.soundtracking.eq.ogl;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The surface the music-ID animation is rendered on, continuously once a renderer is set.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

    public GLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pauses rendering and releases the GL context.
     */
    public void stop() {
        onPause();
    }
}
