package com.quavovel.soundtracking.eq.rainbowvis;

/**
 * The exception returned by Rainbow when the colour is invalid.
 *
 */
public class InvalidColourException extends RainbowException {

    private static final long serialVersionUID = 5801441252925805756L;

    @Override
    public String getMessage() {
        // Built on every call. A null value reads as "null is not a valid colour."
        return this.nonColour + " is not a valid colour.";
    }

    private String nonColour;

    /**
     * Constructor for InvalidColourException
     * 
     * @param nonColour
     *            : The string that is not a colour.
     */
    public InvalidColourException(String nonColour) {
        // Stored as given and used only to build the message.
        this.nonColour = nonColour;
    }
}
