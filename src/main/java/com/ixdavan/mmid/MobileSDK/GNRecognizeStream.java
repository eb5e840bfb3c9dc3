package com.ixdavan.mmid.MobileSDK;

import android.os.Handler;
import android.os.Looper;

/**
 * Identifies the PCM written to it during a session. A session keeps the last 15 s of audio;
 * idNow identifies as soon as it holds 6 s. Results and status changes reach the listener given
 * to startSession on the main thread; a listener that implements GNOperationStatusChanged hears
 * LISTENING when a session starts and FINGERPRINTING when identifying begins. A session stopped
 * before any audio was written reports error 3000, as there was no microphone to write it.
 */
public class GNRecognizeStream {
    private static final int FIRST_FP_SECONDS = 6;
    private static final int TWO_FP_SECONDS = 15;

    private GNConfig config;
    private GNSearchResultReady resultReady;
    private GNAudioConfig audioConfig;
    private CircularBuffer buffer;
    private int firstFpBytes;
    private boolean audioWritten;
    private boolean idPending;
    // changes on every start, stop and cancel, so that a result asked for before is dropped
    private int request;

    public GNRecognizeStream(GNConfig config) {
        this.config = config;
    }

    public synchronized void startSession(GNSearchResultReady resultReady, GNAudioConfig audioConfig) {
        endBuffer();
        this.resultReady = resultReady;
        this.audioConfig = audioConfig;
        int bytesPerSecond = audioConfig.sampleRate * audioConfig.bytesPerSample * audioConfig.numChannels;
        firstFpBytes = FIRST_FP_SECONDS * bytesPerSecond;
        buffer = new CircularBuffer(firstFpBytes, TWO_FP_SECONDS * bytesPerSecond, TWO_FP_SECONDS);
        audioWritten = false;
        idPending = false;
        request++;
        postStatus(GNStatusEnum.LISTENING);
    }

    public synchronized void writeBytes(byte[] data) {
        if (buffer == null)
            return;
        buffer.write(data);
        audioWritten = true;
        identifyIfReady();
    }

    public synchronized void idNow() {
        if (buffer == null)
            return;
        idPending = true;
        identifyIfReady();
    }

    public synchronized void cancelIdNow() {
        idPending = false;
        request++;
    }

    public synchronized void stopSession() {
        if (buffer == null)
            return;
        endBuffer();
        request++;
        if (!audioWritten)
            postResult(resultReady, new GNSearchResult(GNSearchResult.NO_AUDIO, "No audio from the microphone"), request);
    }

    private void endBuffer() {
        if (buffer != null) {
            buffer.clearBufferTimerCancel();
            buffer = null;
        }
    }

    private void identifyIfReady() {
        if (!idPending || buffer.size < firstFpBytes)
            return;
        idPending = false;
        final byte[] pcm = buffer.getTwoFpBlocks();
        final GNAudioConfig audio = audioConfig;
        final GNSearchResultReady listener = resultReady;
        final int asked = request;
        postStatus(GNStatusEnum.FINGERPRINTING);
        new Thread("GNRecognizeStream") {
            @Override
            public void run() {
                postResult(listener, GNSearchResult.identify(pcm, audio, config), asked);
            }
        }.start();
    }

    private void postResult(final GNSearchResultReady listener, final GNSearchResult result, final int asked) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GNRecognizeStream.this) {
                    if (asked != request)
                        return;
                }
                listener.GNResultReady(result);
            }
        });
    }

    private void postStatus(final GNStatusEnum status) {
        if (resultReady instanceof GNOperationStatusChanged) {
            final GNOperationStatusChanged listener = (GNOperationStatusChanged) resultReady;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.GNStatusChanged(new GNStatus(status, 0));
                }
            });
        }
    }
}
