package com.quavovel.soundtracking.eq.rainbowvis;

/**
 * The exception returned by Rainbow when the colour spectrum only contains 1 colour.
 *
 */
public class HomogeneousRainbowException extends RainbowException {

    private static final long serialVersionUID = -3883632693158928681L;

    @Override
    public String getMessage() {
        // The text is fixed and carries no details of the spectrum that was rejected.
        return "Rainbow must have two or more colours.";
    }

}
