package com.quavovel.soundtracking.eq.ogl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the sprites each frame, in array order, in screen pixels with the origin bottom left.
 */
public class SimpleGLRenderer implements GLSurfaceView.Renderer {
    private GLSprite[] mSprites;
    private boolean mUseColor = true;
    private boolean mUseTexture;

    public SimpleGLRenderer(Context context) {
    }

    public void setSprites(GLSprite[] sprites) {
        mSprites = sprites;
    }

    /**
     * useColor draws each sprite in its own colour (else white); useTexture sends the grids'
     * texture coordinates.
     */
    public void setVertMode(boolean useColor, boolean useTexture) {
        mUseColor = useColor;
        mUseTexture = useTexture;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, width, 0.0f, height, -1.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (mSprites == null)
            return;
        for (GLSprite sprite : mSprites) {
            sprite.draw(gl, mUseColor, mUseTexture);
        }
    }
}
