/*
 * Declares one method that turns an item count and a satellite distance into an array of floats.
 */
package com.quavovel.soundtracking.ui.flyout;

public interface IDegreeProvider {
    float[] getDegrees(int itemCount, float satelliteDistance);
}
