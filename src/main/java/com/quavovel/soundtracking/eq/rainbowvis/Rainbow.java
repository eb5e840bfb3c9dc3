package com.quavovel.soundtracking.eq.rainbowvis;

/**
 * A colour gradient over the numbers 0 to 100, through the colours given to setSpectrum in equal
 * steps.
 */
public class Rainbow {
    private static final double MIN = 0;
    private static final double MAX = 100;
    private int[] mColours = {0xff0000, 0xffff00, 0x00ff00, 0x0000ff};

    /**
     * Colours are 6-digit hex strings, such as "f8e800".
     */
    public void setSpectrum(String... colours) throws HomogeneousRainbowException, InvalidColourException {
        if (colours.length < 2)
            throw new HomogeneousRainbowException();
        int[] parsed = new int[colours.length];
        for (int i = 0; i < colours.length; i++) {
            if (colours[i] == null || !colours[i].matches("[0-9a-fA-F]{6}"))
                throw new InvalidColourException(colours[i]);
            parsed[i] = Integer.parseInt(colours[i], 16);
        }
        mColours = parsed;
    }

    /**
     * The colour at a number as a 6-digit hex string; numbers outside 0..100 get the end colours.
     */
    public String colorAt(double number) {
        double pos = (Math.max(MIN, Math.min(MAX, number)) - MIN) / (MAX - MIN) * (mColours.length - 1);
        int seg = Math.min((int) pos, mColours.length - 2);
        double t = pos - seg;
        int from = mColours[seg], to = mColours[seg + 1];
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = (from >> shift) & 0xff, b = (to >> shift) & 0xff;
            rgb |= ((int) Math.round(a + (b - a) * t)) << shift;
        }
        return String.format("%06x", rgb);
    }
}
