/*
 * Builds a rectangular mesh for fixed-function OpenGL ES. The constructor allocates direct
 * native-order buffers for positions, texture coordinates and, optionally, colours, and fills the
 * index buffer once with two triangles per cell. set writes one vertex at an absolute index, so
 * calls can come in any order and can be repeated between frames without moving any buffer
 * position. draw points GL at the buffers, issues one indexed triangle-list call, then disables
 * the client states it may have enabled.
 */
package com.quavovel.soundtracking.eq.ogl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A mesh of vertsAcross x vertsDown vertices, drawn as two triangles per cell. Each vertex has a
 * position and texture coordinates, and a colour when the grid is made with useColors.
 */
public class Grid {
    /**
     * Vertices per row: vertex (i, j) sits at flat index j * mW + i in every buffer.
     */
    private final int mW;
    private final FloatBuffer mVertices;
    private final FloatBuffer mTexCoords;
    private final FloatBuffer mColors;
    private final ShortBuffer mIndices;
    private final int mIndexCount;

    public Grid(int vertsAcross, int vertsDown, boolean useColors) {
        mW = vertsAcross;
        int count = vertsAcross * vertsDown;
        mVertices = floats(count * 3);
        mTexCoords = floats(count * 2);
        mColors = useColors ? floats(count * 4) : null;
        // Each of the (across - 1) * (down - 1) cells gives two triangles of three indices; for
        // example, a 3 x 2 grid has 2 cells and 12 indices.
        mIndexCount = (vertsAcross - 1) * (vertsDown - 1) * 6;
        // Two bytes per unsigned short index, in direct native-order memory like the vertex arrays
        // that glDrawElements reads.
        mIndices = ByteBuffer.allocateDirect(mIndexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int j = 0; j < vertsDown - 1; j++) {
            for (int i = 0; i < vertsAcross - 1; i++) {
                // a and b are neighbours on row j, and c and d are the same columns on row j + 1;
                // triangles (a, b, c) and (b, d, c) share the b-c diagonal.
                short a = (short) (j * mW + i), b = (short) (a + 1), c = (short) (a + mW), d = (short) (c + 1);
                mIndices.put(a).put(b).put(c).put(b).put(d).put(c);
            }
        }
        // Rewound so GL reads the indices from the first one.
        mIndices.position(0);
    }

    private static FloatBuffer floats(int n) {
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Sets vertex (i, j). The colour (r, g, b, a) is kept only by a grid made with useColors.
     */
    public void set(int i, int j, float x, float y, float z, float u, float v, float[] color) {
        // The absolute puts below leave each buffer's position at 0, which draw needs so GL reads
        // from the start.
        int n = j * mW + i;
        mVertices.put(n * 3, x).put(n * 3 + 1, y).put(n * 3 + 2, z);
        mTexCoords.put(n * 2, u).put(n * 2 + 1, v);
        // When both are present, color needs at least four entries, read as r, g, b, a.
        if (mColors != null && color != null) {
            for (int k = 0; k < 4; k++)
                mColors.put(n * 4 + k, color[k]);
        }
    }

    public void draw(GL10 gl, boolean useTexture) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
        // Texture coordinates are sent only on request, but colours are sent whenever the grid has
        // them.
        if (useTexture) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
        }
        if (mColors != null) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColors);
        }
        gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndices);
        // All three states are turned off, even ones this call did not enable, so the next draw
        // starts from the same state.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
