/*
 * Passes stream data from one writer to one reader through a queue of pooled 131072-byte blocks:
 * writes fill the last block and append a new one when it is full, and reads drain the first block
 * and return it to BlockPool when done. read blocks until data arrives or the output is closed,
 * and releaseBlocks hands every block back once both streams are closed.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class RingBuffer {

	volatile boolean inputClosed;
	volatile boolean outputClosed;
	private byte[] readBlock;
	private byte[] writeBlock;

	private volatile int readPos, writePos;
	private volatile boolean readWaiting;
	private Vector blocks;
	private RingBufferInputStream inputStream;
	private RingBufferOutputStream outputStream;

	protected RingBuffer() {
		BlockPool.adjustLimit(); // Adjusts the pool limit to the memory available.
		blocks = new Vector(80);
		inputStream = new RingBufferInputStream(this);
		outputStream = new RingBufferOutputStream(this);
	}

	final int write(byte[] source, int off, int len) throws IOException {
		synchronized (outputStream) {
			byte[] newBlock;
			int actualCount;
			synchronized (this) {
				if (outputClosed) {
					Log.w("RdioAPI", "Trying to write after output closed");
					throw new IOException("output closed!");
				}
				// Blocks are 128 KiB.
				actualCount = Math.min(131072 - writePos, len);
				System.arraycopy(source, off, writeBlock, writePos, actualCount);
				writePos += actualCount;
				if (readWaiting) {
					notify();
				}
			}
			// With writePos 131000 and len 500 only 72 bytes are copied and returned, and the
			// now-full block is replaced before returning.
			if (writePos >= 131072) {
				// Outside main monitor.
				newBlock = BlockPool.acquire();
				synchronized (this) {
					writeBlock = newBlock;
					writePos = 0;
					blocks.addElement(writeBlock);
					if (readWaiting) {
						notify();
					}
				}
			}
			return actualCount;
		}
	}

	final synchronized int read(byte[] buffer, int off, int length) throws IOException {
		int result = -1;
		int thisRead = 0;
		if (inputClosed) {
			Log.w("RdioAPI", "Read after input closed");
			throw new IOException("Input closed!");
		} else {
			// Find a place we can read from.
			while (thisRead == 0) {
				thisRead = available();
				if (thisRead == 0) {
					// Block if can't read anything, and not EOF
					if (outputClosed) {
						Log.i("RdioAPI", "Output closed!");
						// -1 means end of stream only when nothing is left unread and the writer
						// has closed.
						return result;
					}
					// If we are waiting for a read, indicate it exists so that
					// write()
					// can wake us up.
					readWaiting = true;
					try {
						wait();
					} catch (Exception e) {
						Log.w("RdioAPI", "Reader waiting interrupted: " + e);
						inputStream.close();
						return result;
					}
					readWaiting = false;
				}
			}
			// A read never crosses a block boundary; callers get at most the rest of the current
			// block.
			result = Math.min(thisRead, length);
			System.arraycopy(readBlock, readPos, buffer, off, result);
			readPos += result;
			if (readPos >= 131072) {
				BlockPool.release(readBlock);
				blocks.removeElementAt(0);
				// Waits until the writer appends the next block, since the used block was just
				// removed.
				while (blocks.size() == 0) {
					readWaiting = true;
					try {
						wait();
					} catch (Exception e) {
						Log.w("RdioAPI", "Reader waiting interrupted: " + e);
					}
					readWaiting = false;
				}
				readBlock = (byte[]) blocks.elementAt(0);
				readPos = 0;
			}
		}
		return result;
	}

	private synchronized void allocateBlock() {
		// Only the first stream getter allocates, so both sides start on the same block.
		if (writeBlock == null && readBlock == null) {
			writeBlock = BlockPool.acquire();
			readBlock = writeBlock;
			blocks.addElement(writeBlock);
		}
	}

	final synchronized int available() {
		// Same block: writePos 600 and readPos 100 give 500; otherwise it is the rest of the read
		// block, 131072 - 100 = 130972.
		return readBlock == writeBlock ? writePos - readPos : 131072 - readPos;
	}

	final synchronized void releaseBlocks() {
		if (inputClosed && outputClosed && blocks.size() > 0) {
			Log.i("RdioAPI", "Returning all blocks for ringbuffer");
			Enumeration e = blocks.elements();
			while (e.hasMoreElements()) {
				byte[] buffer = (byte[]) e.nextElement();
				BlockPool.release(buffer);
			}
			blocks.removeAllElements();
			readBlock = writeBlock = null;
		}
	}

	public final OutputStream getOutputStream() {
		// Ensure there is a current block.
		allocateBlock();
		return outputStream;
	}

	public final InputStream getInputStream() {
		// Ensure there is a current block.
		allocateBlock();
		return inputStream;
	}
}
