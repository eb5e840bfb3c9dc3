package com.cyvonix.android.api.services;

/**
 * The Rdio server rejected the request's OAuth token (HTTP 401).
 */
public class RdioAuthorisationException extends Exception {

	public RdioAuthorisationException(String message) {
		super(message);
	}
}
