package com.ixdavan.mmid.MobileSDK;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * One-shot operations. Callbacks run on the main thread; a listener that implements
 * GNOperationStatusChanged also hears the progress.
 */
public class GNOperations {
    private static final int RECORDING_SECONDS = 6;
    // operations still running, by listener, so that cancel finds them
    private static final HashMap<GNSearchResultReady, MicRecognition> running = new HashMap<GNSearchResultReady, MicRecognition>();

    /**
     * Records 6 s from the microphone, reporting RECORDING with the percentage done, then
     * FINGERPRINTING, then the result. A microphone that can't be opened or read gives error 3000.
     */
    public static void recognizeMIDStreamFromMic(GNSearchResultReady resultReady, GNConfig config) {
        MicRecognition operation = new MicRecognition(resultReady, config);
        synchronized (running) {
            running.put(resultReady, operation);
        }
        try {
            operation.mic.startRecording();
        } catch (Exception e) {
            operation.finish(new GNSearchResult(GNSearchResult.NO_AUDIO, e.getMessage()));
        }
    }

    /**
     * Stops the operation of this listener; it then reports nothing more.
     */
    public static void cancel(GNSearchResultReady resultReady) {
        MicRecognition operation;
        synchronized (running) {
            operation = running.remove(resultReady);
        }
        if (operation != null)
            operation.mic.stopRecording();
    }

    private static class MicRecognition implements GNAudioSourceDelegate {
        GNSearchResultReady resultReady;
        GNConfig config;
        GNAudioConfig audioConfig = new GNAudioConfig(44100, 2, 1);
        GNAudioSourceMic mic = new GNAudioSourceMic(audioConfig, this);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int bytesNeeded = RECORDING_SECONDS * 44100 * 2;
        int percentDone = -1;

        MicRecognition(GNSearchResultReady resultReady, GNConfig config) {
            this.resultReady = resultReady;
            this.config = config;
        }

        @Override
        public void audioBufferReady(byte[] data, boolean isError) {
            if (isError) {
                finish(new GNSearchResult(GNSearchResult.NO_AUDIO, "microphone read failed"));
                return;
            }
            if (pcm.size() >= bytesNeeded)
                return;
            pcm.write(data, 0, data.length);
            int percent = (int) Math.min(100, 100L * pcm.size() / bytesNeeded);
            if (percent != percentDone) {
                percentDone = percent;
                post(new GNStatus(GNStatusEnum.RECORDING, percent), null);
            }
            if (pcm.size() >= bytesNeeded) {
                post(new GNStatus(GNStatusEnum.FINGERPRINTING, 0), null);
                finish(GNSearchResult.identify(pcm.toByteArray(), audioConfig, config));
            }
        }

        void finish(GNSearchResult result) {
            mic.stopRecording();
            post(null, result);
        }

        /**
         * Hands a status or the result to the listener on the main thread, unless the operation
         * was cancelled or the listener started another one; the result ends the operation.
         */
        void post(final GNStatus status, final GNSearchResult result) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (running) {
                        if (running.get(resultReady) != MicRecognition.this)
                            return;
                        if (result != null)
                            running.remove(resultReady);
                    }
                    if (result != null)
                        resultReady.GNResultReady(result);
                    else if (resultReady instanceof GNOperationStatusChanged)
                        ((GNOperationStatusChanged) resultReady).GNStatusChanged(status);
                }
            });
        }
    }
}
