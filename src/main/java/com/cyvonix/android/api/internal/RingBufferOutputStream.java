package com.cyvonix.android.api.internal;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class RingBufferOutputStream extends OutputStream {

	private RingBuffer buffer;

	protected RingBufferOutputStream(RingBuffer owner) {
		super();
		buffer = owner;
	}

	@Override
	public final void close() {
		// Taken in the same order as RingBuffer.write, so a close waits for a write in progress.
		// The reader is woken to see the end of stream.
		synchronized (this) {
			synchronized (buffer) {
				buffer.outputClosed = true;
				Log.i("RdioAPI", "Output closed");
				buffer.notify();
				buffer.releaseBlocks();
			}
		}
	}

	@Override
	public final void write(int oneByte) throws IOException {
		write(new byte[] { (byte) oneByte }, 0, 1);
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		// RingBuffer.write stops at the end of a block, so loop until all is copied.
		while (len > 0) {
			int count = buffer.write(b, off, len);
			off += count;
			len -= count;
		}
	}
}
