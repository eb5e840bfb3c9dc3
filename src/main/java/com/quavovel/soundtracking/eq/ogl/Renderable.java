/*
 * Mutable position, size, velocity and colour of one drawn object; ColorPhaser writes r, g and b,
 * and rand is drawn once in [0, 1).
 */
package com.quavovel.soundtracking.eq.ogl;

public abstract class Renderable {
    public float x;
    public float y;
    public float z;
    public float width;
    public float height;
    public double rand;
    public float r;
    public float g;
    public float b;
    public float velocityY;
    public float velocityX;
    public float velocityZ;
    public double lastColorScale;

    public Renderable() {
        rand = Math.random();
    }
}
