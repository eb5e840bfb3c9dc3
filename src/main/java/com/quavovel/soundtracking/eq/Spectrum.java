/*
 * Fills shared lookup tables with 100 colours sampled along a three-colour gradient, stored as
 * red, green and blue fractions between 0 and 1 for rendering code to read by index.
 */
package com.quavovel.soundtracking.eq;

import android.graphics.Color;

import com.quavovel.soundtracking.eq.rainbowvis.HomogeneousRainbowException;
import com.quavovel.soundtracking.eq.rainbowvis.InvalidColourException;
import com.quavovel.soundtracking.eq.rainbowvis.Rainbow;

public class Spectrum {


    public static final float[] colorR = new float[100];
    public static final float[] colorG = new float[100];
    public static final float[] colorB = new float[100];//red, green, and blue
    public static Rainbow r;

    /**
     * Each construction rewrites the static tables; errors from setSpectrum are swallowed and
     * sampling goes ahead regardless.
     */
    public Spectrum(){
        r = new Rainbow();
        try {
            r.setSpectrum("f8e800", "333333", "00a4da");
        } catch (HomogeneousRainbowException e) {
        } catch (InvalidColourException e) {
        }

        for (int i = 0; i < 100; i++) {
            // The hash is prepended for Color.parseColor, and each channel is then scaled so that
            // 255 becomes 1.0.
            final String hexColour = "#" + r.colorAt(i);
            final int col = Color.parseColor(hexColour);
            colorR[i] = (float) (Color.red(col) / 255.0);
            colorG[i] = (float) (Color.green(col) / 255.0);
            colorB[i] = (float) (Color.blue(col) / 255.0);
        }
    }

}
