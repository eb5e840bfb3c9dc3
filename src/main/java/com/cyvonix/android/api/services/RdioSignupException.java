package com.cyvonix.android.api.services;

/**
 * A sign-up that the Rdio server refused, with a human-readable message.
 */
public class RdioSignupException extends Exception {

	public RdioSignupException(String message) {
		super(message);
	}
}
