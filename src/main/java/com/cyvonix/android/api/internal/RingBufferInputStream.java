/*
 * Presents the reading side of a RingBuffer as an InputStream: reads and available go to the
 * buffer, close marks input closed so the buffer can return its blocks once output is closed too,
 * and reset and skip always throw.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class RingBufferInputStream extends InputStream {

	private RingBuffer buffer;

	protected RingBufferInputStream(RingBuffer owner) {
		super();
		buffer = owner;
	}

	@Override
	public final int available() throws IOException {
		synchronized (buffer) {
			// available throws after close rather than returning 0.
			if (buffer.inputClosed) {
				throw new IOException("already closed input!");
			} else {
				return buffer.available();
			}
		}
	}

	@Override
	public final void close() {
		synchronized (buffer) {
			buffer.inputClosed = true;
			Log.i("RdioAPI", "Input closed");
			buffer.releaseBlocks();
		}
	}

	@Override
	public final boolean markSupported() {
		return false;
	}

	@Override
	public final int read() throws IOException {
		byte[] oneByte = new byte[1];
		int count = read(oneByte, 0, 1);
		// Masking yields 0 to 255, so a stored byte 0xFF comes back as 255 rather than the
		// end-of-stream -1.
		return count != -1 ? oneByte[0] & 0xff : count;
	}

	@Override
	public final int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		return buffer.read(b, off, len);
	}

	@Override
	public final synchronized void reset() throws IOException {
		// ring buffers don't reset
		throw new IOException("Not supported! Implement me.");
	}

	@Override
	public final long skip(long n) throws IOException {
		throw new IOException("Not supported! Implement me.");
	}
}
