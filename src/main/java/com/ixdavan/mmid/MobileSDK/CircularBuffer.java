/*
 * Keeps recent audio as a list of byte chunks, with their total byte count in size, and trims the
 * oldest chunks once a write would pass the two-block limit. Readers copy either one
 * first-block-sized span starting at firstFpStartIndex, or every stored byte. A java.util.Timer
 * empties the whole buffer every clearBufferTimerInterval milliseconds, and the reset methods
 * cancel and recreate it so the countdown restarts after each explicit clear.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

class CircularBuffer {

    private Timer clearBufferTimer = null;
    private int firstFpBlockSize;
    private int twoFpBlockSize;
    /**
     * Milliseconds derived from secondsToClear; for example, 2.5 seconds gives 2500.
     */
    int clearBufferTimerInterval;
    LinkedList<byte[]> buffer = new LinkedList<byte[]>();
    int size = 0;
    /**
     * Index of the chunk where getFirstFpBlock starts copying; write advances it by at most one
     * per call, and every clear sets it back to 0.
     */
    int firstFpStartIndex = 0;

    CircularBuffer(int bytesFor6sec, int bytesFor15sec, float secondsToClear) {
        firstFpBlockSize = bytesFor6sec;
        twoFpBlockSize = bytesFor15sec;
        clearBufferTimerInterval = (int) (1000 * secondsToClear);
        resetBufferTimer();
    }

    synchronized void write(byte[] b) {
        // drop the oldest chunks so the total never exceeds two fingerprint blocks
        synchronized (buffer) {
            if (size + b.length > twoFpBlockSize) {
                // Removes the oldest chunk only while what remains plus the new chunk still
                // reaches twoFpBlockSize; for example, with limit 10, chunks 3,3,3 (size 9) and a
                // new 4-byte chunk, 9-3+4=10 removes one chunk (size 6), then 6-3+4=7 stops.
                while (size - buffer.getFirst().length + b.length >= twoFpBlockSize)
                    size -= buffer.removeFirst().length;
            }
            buffer.addLast(b);
            size += b.length;
            if (size > firstFpBlockSize) {
                // Moves the start forward one chunk when dropping the first chunk would still
                // leave a full first block.
                if (size - buffer.getFirst().length >= firstFpBlockSize) {
                    firstFpStartIndex++;
                }
            }
        }
    }

    synchronized byte[] getFirstFpBlock() {
        synchronized (buffer) {
            byte[] b = new byte[firstFpBlockSize];
            try {
                int offset = 0;
                int i = firstFpStartIndex;
                // Copies whole chunks from the start index up to, but not including, the last one;
                // for example, block 10 with chunks 4,4,4 copies 8 bytes here and 2 bytes of the
                // last chunk below.
                while (i < buffer.size() - 1) {
                    byte[] temp = buffer.get(i);
                    System.arraycopy(temp, 0, b, offset, temp.length);
                    offset += temp.length;
                    i++;
                }
                // get last block
                System.arraycopy((byte[]) buffer.getLast(), 0, b, offset,
                        firstFpBlockSize - offset);
            } catch (Exception e) {
                // Any copy or index failure, such as whole chunks overflowing the block or too few
                // bytes in the last chunk, makes the result null.
                b = null;
            }
            return b;
        }
    }

    synchronized byte[] getTwoFpBlocks() {
        synchronized (buffer) {
            byte[] chunk = new byte[size];
            try {
                int offset = 0;
                ListIterator<byte[]> iterator = buffer.listIterator();
                while (iterator.hasNext()) {
                    byte[] temp = iterator.next();
                    System.arraycopy(temp, 0, chunk, offset, temp.length);
                    offset += temp.length;
                }
            } catch (Exception e) {
                chunk = null;
            }
            return chunk;
        }
    }


    synchronized void clearBuffer() {
        synchronized (buffer) {
            buffer = null;
            buffer = new LinkedList<>();
            size = 0;
            firstFpStartIndex = 0;
        }
    }

    synchronized void clearFirstFpBlock() {
        synchronized (buffer) {
            try {
                int removedBytes = 0;
                // Removes whole chunks until at least firstFpBlockSize bytes are gone, so it can
                // drop more than exactly one block.
                while (removedBytes < firstFpBlockSize) {
                    byte[] temp = buffer.removeFirst();
                    removedBytes += temp.length;
                }
                size = size - removedBytes;
            } catch (Exception e) {
                // Running out of chunks before a full block is removed empties the buffer instead.
                buffer = null;
                buffer = new LinkedList<>();
                size = 0;
            }
            firstFpStartIndex = 0;
        }
    }


    protected void clearFirstFpBlockBufferAndResetTimer() {
        clearFirstFpBlock();
        resetBufferTimer();
    }


    protected void clearBufferAndResetTimer() {
        clearBuffer();
        resetBufferTimer();
    }


    protected synchronized void clearBufferTimerCancel() {
        if (clearBufferTimer != null) {
            clearBufferTimer.purge();
            clearBufferTimer.cancel();
            clearBufferTimer = null;
        }
    }

    protected synchronized void startClearBufferTimer() {
        clearBufferTimer = new Timer();
        // The first clear runs one full interval from now and then repeats at that interval on the
        // timer's own thread.
        clearBufferTimer.schedule(new CircularBufferClearTask(), clearBufferTimerInterval, clearBufferTimerInterval);
    }


    protected void resetBufferTimer() {
        clearBufferTimerCancel();
        startClearBufferTimer();
    }

    private class CircularBufferClearTask extends TimerTask {

        @Override
        public void run() {
            clearBuffer();
        }
    }

}
