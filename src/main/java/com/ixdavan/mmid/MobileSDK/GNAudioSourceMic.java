package com.ixdavan.mmid.MobileSDK;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Reads the microphone through AudioRecord and hands every buffer read to the delegate. The first
 * buffer is read and handed over inside startRecording, which throws when the microphone can't be
 * opened or read. Later buffers come from a reading thread; a failed read there is handed over as
 * an error and ends the reading.
 */
public class GNAudioSourceMic {
    private GNAudioConfig audioConfig;
    private GNAudioSourceDelegate delegate;
    // the recorder being read; the reading thread stops once it is replaced or cleared
    private volatile AudioRecord record;

    public GNAudioSourceMic(GNAudioConfig audioConfig, GNAudioSourceDelegate delegate) {
        this.audioConfig = audioConfig;
        this.delegate = delegate;
    }

    public void startRecording() {
        int channels = audioConfig.numChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int encoding = audioConfig.bytesPerSample == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        final int size = AudioRecord.getMinBufferSize(audioConfig.sampleRate, channels, encoding);
        final AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, audioConfig.sampleRate, channels, encoding, size);
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            throw new IllegalStateException("microphone unavailable");
        }
        rec.startRecording();
        byte[] first = new byte[size];
        int read = rec.read(first, 0, size);
        if (read <= 0) {
            rec.release();
            throw new IllegalStateException("microphone unavailable: read " + read);
        }
        record = rec;
        delegate.audioBufferReady(Arrays.copyOf(first, read), false);

        new Thread("GNAudioSourceMic") {
            @Override
            public void run() {
                while (record == rec) {
                    byte[] data = new byte[size];
                    int read = rec.read(data, 0, size);
                    if (record != rec)
                        break;
                    if (read < 0) {
                        record = null;
                        delegate.audioBufferReady(null, true);
                    } else if (read > 0) {
                        delegate.audioBufferReady(Arrays.copyOf(data, read), false);
                    }
                }
                rec.stop();
                rec.release();
            }
        }.start();
    }

    /**
     * Takes effect after the read in progress; the reading thread then stops and frees the
     * recorder.
     */
    public void stopRecording() {
        record = null;
    }
}
