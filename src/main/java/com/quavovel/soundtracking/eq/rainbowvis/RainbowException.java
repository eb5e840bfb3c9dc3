package com.quavovel.soundtracking.eq.rainbowvis;

/**
 * The base class for exceptions for the Rainbow class.
 *
 */
public class RainbowException extends Exception {

    /**
     * Checked base type, so a single catch can handle any Rainbow failure.
     */
    private static final long serialVersionUID = -6374325269566937721L;

}
