/*
 * Shares 131072-byte (128 KiB) blocks among ring buffers and caps how many exist, scaled to the
 * heap the runtime can still grow into. acquire takes a pooled block or allocates one, waiting up
 * to 20 seconds once the cap is reached; release keeps a returned block for reuse or drops it when
 * over the cap. Counters and the cap change only while holding the pool Vector's monitor.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

import java.util.Vector;

final class BlockPool {

	private static int allocatedCount;
	private static Vector pool;
	private static int maxBlocks;

	protected static void adjustLimit() {
		Runtime rt = Runtime.getRuntime();
		long mem = (rt.maxMemory() - rt.totalMemory());
		synchronized (getPool()) {
			// Megabytes usable for blocks, counting those already allocated.
			long megabytes = (allocatedCount * 131072 + mem - 900000L) / 1000000L;
			int suggestedAllocation = 0;
			if (megabytes >= 20) {
				suggestedAllocation = 10;
			} else if (megabytes >= 10) {
				suggestedAllocation = 8;
			} else if (megabytes >= 6) {
				suggestedAllocation = 4;
			} else if (megabytes >= 3) {
				suggestedAllocation = 2;
			} else if (megabytes >= 2) {
				suggestedAllocation = 1;
			}
			if (suggestedAllocation > 0) {
				// Integer division gives the block count, e.g. 8 MB yields 8000000 / 131072 = 61
				// blocks and 1 MB yields 7.
				maxBlocks = suggestedAllocation * 1000000 / 131072;
				Log.i("RdioAPI", "Configured for " + maxBlocks + " blocks, approx " + suggestedAllocation + "mb");
			} else {
				// Last ditch efforts.
				Log.w("RdioAPI", "Really low on memory (" + mem + "). Limiting to 3 blocks.");
				maxBlocks = 3;
			}
		}
	}

	public static void release(final byte[] input) {
		Vector pool = getPool();
		synchronized (pool) {
			// Under the cap the block returns to the pool and wakes one waiting acquire; otherwise
			// it is dropped and no longer counted.
			if (allocatedCount < maxBlocks) {
				pool.addElement(input);
				pool.notify(); // One thread wishing for a buffer can continue.
			} else {
				allocatedCount--;
				Log.i("RdioAPI", "Throwing away a block so we can reduce memory");
			}
			if (pool.size() >= allocatedCount) {
				// No block is in use; drop them all.
				pool.removeAllElements();
				allocatedCount = 0;
				Log.i("RdioAPI", "Deleted all blocks, not needed");
			}
		}
	}

	public static byte[] acquire() {
		Vector pool = getPool();
		byte[] block = null;
		synchronized (pool) {
			while (pool.size() == 0 && block == null) {

				if (allocatedCount < maxBlocks) {
					block = new byte[131072];
					allocatedCount++;
				} else {
					// Don't blow the memory. Wait for reuse.
					try {
						pool.wait(20000);
					} catch (InterruptedException e) {
						Log.w("RdioAPI", "Interrupted waiting for buffer!");
					}
					// Allocate anyway after the wait, then recompute the limit.
					block = new byte[131072];
					allocatedCount++;
					adjustLimit();
				}
			}

			// Reuses the block at the end of the Vector, the one released most recently.
			if (block == null) {
				block = (byte[]) pool.lastElement();
				pool.removeElementAt(pool.size() - 1);
			}
		}
		return block;
	}

	private static synchronized Vector getPool() {
		if (pool == null) {
			pool = new Vector(80);
		}
		return pool;
	}
}
