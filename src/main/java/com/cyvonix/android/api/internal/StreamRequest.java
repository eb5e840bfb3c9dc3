package com.cyvonix.android.api.internal;

/**
 * A track registered with the stream proxy, kept so that a later connection can restart its stream.
 */
final class StreamRequest {
	String key;
	String quality;
	boolean bufferedOnly;
}
