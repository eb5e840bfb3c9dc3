package com.quavovel.soundtracking.eq.ogl;

import javax.microedition.khronos.opengles.GL10;

/**
 * A tile drawn with its grid at its position, in its current colour.
 */
public class GLSprite extends Renderable {
    private Grid mGrid;

    public void setGrid(Grid grid) {
        mGrid = grid;
    }

    public void draw(GL10 gl, boolean useColor, boolean useTexture) {
        gl.glPushMatrix();
        gl.glTranslatef(x, y, z);
        if (useColor)
            gl.glColor4f(r, g, b, 1.0f);
        else
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        mGrid.draw(gl, useTexture);
        gl.glPopMatrix();
    }
}
