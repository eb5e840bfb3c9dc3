/*
 * Recolours a set of renderables from the loudness of the 8-bit audio buffers handed to update.
 * Every fifth update turns the buffer into a decibel value, maps it onto 0 to 100 across the range
 * held in ListenActivity.DB_MIN and DB_MAX, and gives each renderable a random colour from the
 * Spectrum tables at or below that index. It then recentres that range on the average of recent
 * readings, so the palette follows changing ambient noise. setRenderables must be called before
 * update has any effect.
 */
package com.quavovel.soundtracking.eq.ogl;

import com.quavovel.soundtracking.activities.ListenActivity;
import com.quavovel.soundtracking.eq.Spectrum;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class ColorPhaser {

    private static final float MAX_REPORTABLE_DB = 90.3087f;
    private static final float MAX_REPORTABLE_AMP = 32767f;

    /**
     * Building it once, when this class initializes, fills the static colour tables that
     * setNewColor reads.
     */
    private static final Spectrum SPECTRUM = new Spectrum();

    private Renderable[] mRenderables;
    private long mFrameCount;
    private int sum = 0;
    /**
     * Largest amplitude passed to adjustResponseRange so far, starting at 10.
     */
    int max_ambient_audio_level = 10;//this will hold the highest amplitude seen so far

    //a counter to help calculate the moving average
    private int sample_size = 6;
    /**
     * Counts the readings added into sum since the range was last recentred.
     */
    private int i = 0;
    /**
     * Created on first use with 311000 bytes; each input byte is stored as two bytes.
     */
    private ByteBuffer entireClipBuffer;

    public  ColorPhaser() {
        mFrameCount = 0;
    }

    public void update(byte[] samples) {
        mFrameCount++;
        // Does nothing until renderables are set, and on four of every five calls.
        if (mRenderables == null || mFrameCount % 5 != 0)
            return;
        Integer amp = Math.round(getAmplitude(samples));
        // A reading that rounds to 0 leaves both the colours and the range unchanged.
        if (amp != 0) {


            // With DB_MIN 40 and DB_MAX 70, an amplitude of 55 maps to index (15 / 30) * 100 = 50.
            int newColor_i = scaleColorRange(amp
                    ,(ListenActivity.DB_MIN)
                    ,(ListenActivity.DB_MAX)
                    ,0
                    ,100);

            //A specific range of colors that change based on the amplitude of the ambient noise.
            for (int x = 0; x < mRenderables.length; x++) {

                //purely by random
                int randomNbr = (int) Math.round(newColor_i*Math.random());
                setNewColor(mRenderables[x], randomNbr);
            }

            adjustResponseRange(amp);
        }


    }

    public float getAmplitude(byte[] samples) {
        return (float) (MAX_REPORTABLE_DB + 20 * Math.log10(getRawAmplitude(samples)
                / MAX_REPORTABLE_AMP));
    }

    /**
     * Each signed byte is widened to a short, so samples span -128 to 127 and the mean absolute
     * value is at most 128, which getAmplitude turns into about 42.15.
     */
    private int getRawAmplitude(byte[] samples) {

        int sampleCount = 0;
        int rawAmplitude = 0;

        //assume that the read buffer is exactly the same size as the one we're ready to analyze
        sampleCount = samples.length;
        if (sampleCount >= 0) {
            if (entireClipBuffer == null){
                entireClipBuffer = ByteBuffer.allocate(311000);
            }
            int sumRawAmplitude = 0;
            for (int i = 0; i < sampleCount; i++) {
                try {
                    entireClipBuffer.put(toBytes( ( (short) samples[i])));
                } catch (BufferOverflowException overflow){
                    entireClipBuffer.clear();
                    entireClipBuffer.put(toBytes( (short) samples[i]));
                }
                //calculate the average sample amplitude
                sumRawAmplitude += Math.abs(samples[i]);
            }
            if (sampleCount > 0){
                rawAmplitude =sumRawAmplitude /sampleCount;
            }
        }

        return rawAmplitude;
    }

    public static byte[] toBytes(short s) {
        return new byte[]{
                (byte)(s & 0x00FF),
                (byte)((s & 0xFF00) >> 8)
        };
    }

    /**
     * Sums six non-negative readings; on the next call it sets DB_MIN and DB_MAX to their integer
     * mean minus and plus DB_BASELINE and starts over, without adding that call's reading.
     * Readings of 50, 52, 48, 50, 50 and 50 give a mean of 50.
     */
    private void adjustResponseRange(Integer amp) {

        if (amp >= 0) {
            if (amp > max_ambient_audio_level) {
                max_ambient_audio_level = amp;
            }
            if (i == sample_size) {
                ListenActivity.DB_MIN = (Integer.valueOf(sum / sample_size)) - ListenActivity.DB_BASELINE;
                ListenActivity.DB_MAX = (Integer.valueOf(sum / sample_size)) + ListenActivity.DB_BASELINE;
                sum = 0;
                i = 0;
            } else {
                sum = sum + amp;
                i++;
            }
        }

    }

    /**
     * Clamps the index to 0 through 99, the bounds of the 100-entry tables.
     */
    private void setNewColor(Renderable tile, int val) {
        if (val < 0)
            val = 0;
        if (val > 99)
            val = 99;

        tile.r = SPECTRUM.colorR[val];
        tile.g = SPECTRUM.colorG[val];
        tile.b = SPECTRUM.colorB[val];
    }



    private int scaleColorRange(float value, int start, int end, int newstart, int newend) {
        // scale the val from between start and end to between newstart and newend
        return (int)Math.round(newstart + (double) (value - start) / (end - start) * (newend - newstart));
    }

    public void setRenderables(Renderable[] tiles) {
        mRenderables = tiles;
    }
}
