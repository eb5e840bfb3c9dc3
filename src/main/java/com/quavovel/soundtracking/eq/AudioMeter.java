/*
 * Captures microphone audio through a single shared AudioRecord and turns it into a loudness
 * reading. getInstance builds the one instance on first use, and its constructor probes sample
 * rate, encoding and channel combinations until one initializes; start begins capture, and stop
 * releases the recorder, after which the next start probes again. Each getAmplitude call while
 * recording reads one buffer of 16-bit samples, appends them as little-endian bytes to a clip
 * buffer that wraps to the front when full, and converts their mean absolute value to a decibel
 * figure. The state field, the buffers and the chosen format are shared by all these calls.
 */
package com.quavovel.soundtracking.eq;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.quavovel.soundtracking.util.Logger;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class AudioMeter {

    public static final int AMP_SILENCE = 0;
    public static final int AMP_NORMAL_BREATHING = 10;
    public static final int AMP_MOSQUITO = 20;
    public static final int AMP_WHISPER = 30;
    public static final int AMP_STREAM = 40;
    public static final int AMP_QUIET_OFFICE = 50;
    public static final int AMP_NORMAL_CONVERSATION = 60;
    public static final int AMP_HAIR_DRYER = 70;
    public static final int AMP_GARBAGE_DISPOSAL = 80;

    /**
     * Offset used by getAmplitude, so a raw mean of 32767 reads as exactly this value because
     * log10 of 1 is 0.
     */
    private static final float MAX_REPORTABLE_DB = 90.3087f;

    private static final float MAX_REPORTABLE_AMP = 32767f;
    private static final String TAG = "AudioMeter";

    public enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    }

    /**
     * Public lifecycle flag; only RECORDING lets getRawAmplitude read audio, and
     * createAudioRecord, start and stop each set it.
     */
    public State state;

    private AudioRecord mAudioRecord;
    /**
     * Minimum buffer size for the last combination tried; it is used as the element count of both
     * sample arrays and doubled for the AudioRecord itself.
     */
    private int mBufferSizeBytes = AudioRecord.ERROR_BAD_VALUE;
    private short nChannels = 1;      // mono= 1, stereo = 2
    private short bSamples;           // 8 or 16
    private short[]  mBufferShort;
    private byte[] mBufferByte;
    private int mSampleRate;
    private short mAudioFormat;
    private short mChannelConfig;
    /**
     * Half the minimum buffer size; it sets the length of the byte buffer that start reads into
     * once.
     */
    private int framePeriod;
    public int avgAmpPerSample = 0;
    /**
     * Holds the captured clip as little-endian 16-bit pairs; when a put would overflow, writing
     * restarts at the front and overwrites older bytes.
     */
    private ByteBuffer entireClipBuffer;

    /**
     * Raises the priority of whichever thread first calls getInstance, then probes for a working
     * recorder.
     */
    private AudioMeter() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        createAudioRecord();
    }

    public static AudioMeter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder, and so builds the single instance, only on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        private static AudioMeter INSTANCE = new AudioMeter();
    }


    /**
     * Returns the clip buffer's whole backing array, including bytes past the current write
     * position.
     */
    public byte[] getByteBuffer() {
        return entireClipBuffer.array();
    }
    public int getSampleRate() {
        return mSampleRate;
    }

    public short[] getShortBuffer() {
        return mBufferShort;
    }

    /**
     * Gives 2 for 16-bit and 1 for 8-bit, and 0 until a combination has initialized.
     */
    public int getBytesPerSample() {
        return bSamples/8;
    }

    /**
     * Tries every sample rate, then each encoding, then each mono channel constant, and keeps the
     * first combination whose AudioRecord reports STATE_INITIALIZED. When the last combination
     * tried fails to initialize, mAudioRecord ends null and start reports ERROR.
     */
    @SuppressWarnings("all")
private void createAudioRecord() {
    /**
     *  Use microphone as source for capture.
     */

    final int[] mSampleRates = new int[] { 32000, 22050, 16000, 11025, 8000, 47250, 48000};

    final short[] mChannels = new short[] {
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_PCM_8BIT };

    final short[] mChannelConfigs = new short[] {
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_CONFIGURATION_MONO };

    for (int rate : mSampleRates) {
        for (short tempAudioFormat : mChannels) {
            for (short tempChannelConfig : mChannelConfigs) {
                try {
                    mBufferSizeBytes = AudioRecord.getMinBufferSize(rate,
                            tempChannelConfig, tempAudioFormat);

                    // Negative values are AudioRecord error codes for a combination the device
                    // does not support, so it is skipped.
                    if (mBufferSizeBytes < 0)
                        continue;

                    mBufferShort = new short[mBufferSizeBytes];
                    mBufferByte = new byte[mBufferSizeBytes];


                    // Releases the recorder from the previous combination before replacing it, so
                    // only one native recorder is held.
                    if (mAudioRecord != null)
                        mAudioRecord.release();
                    mAudioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.MIC, rate,
                            tempChannelConfig, tempAudioFormat,
                            mBufferSizeBytes * 2);

                    int state = mAudioRecord.getState();

                    if (state == AudioRecord.STATE_INITIALIZED) {
                        mSampleRate = rate;
                        mAudioFormat = tempAudioFormat;
                        mChannelConfig = tempChannelConfig;

                        // The integer division happens before Math.round, so an odd size such as
                        // 1281 gives 640.
                        framePeriod = Math.round(mBufferSizeBytes/2);
                        if (mAudioFormat == AudioFormat.ENCODING_PCM_16BIT){
                            bSamples=16;
                        } else {
                            bSamples=8;
                        }
                        Logger.d(TAG,"frameperiod = "+framePeriod);
                        this.state = State.INITIALIZING;

                        try {
                            // For 16-bit at 32000 Hz this is 2 * 32000 * 6.5 + 25000 = 441000
                            // bytes, room for about six and a half seconds of audio.
                            entireClipBuffer = ByteBuffer.allocate((int)((double)getBytesPerSample()*(double)rate*(6.5))+25000);
                        } catch (OutOfMemoryError error){
                            //limp along
                            System.gc();
                            // On out-of-memory the search stops here; createSafeAudioRecord builds
                            // a recorder only when none is held, and the current one has already
                            // initialized.
                            createSafeAudioRecord();
                            return;
                        }

                        // One frame period of mono samples; for 16-bit this is framePeriod * 2
                        // bytes, close to the minimum buffer size.
                        mBufferByte = new byte[framePeriod * bSamples/ 8 * nChannels];

                        Logger.v(TAG, "audio byte buffer size: "+entireClipBuffer.array().length);

                        Logger.v(TAG, "Using sampleRate: " + mSampleRate + " audio format: " + mAudioFormat + " and Channel Config: " + mChannelConfig + " shortBuffer size = " + mBufferShort.length);
                        return;
                    }

                    // fall through and release the AudioRecord object
                    mAudioRecord.release();
                    mAudioRecord = null;

                } catch (Exception e) {
                    e.printStackTrace();
                    // The fallback recorder may be built here, yet the loop still moves on to the
                    // next combination, which releases it again before creating its own.
                    createSafeAudioRecord();
                }
            }
        }
    }
}

    /**
     * Builds an 8 kHz, 8-bit mono recorder with a 5 KB buffer, but only when no recorder is held.
     */
    private void createSafeAudioRecord() {
        //create a safe fallback using the MediaRecorder.AudioSource.MIC setting
        if (mAudioRecord == null) {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_8BIT,5*1024);
        }
    }

    public void start() {
        Logger.i(TAG, "Recording");
        // A recorder released by stop no longer reports STATE_INITIALIZED, so every start after a
        // stop probes the device again.
        if ((mAudioRecord == null) || (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)) {
            createAudioRecord();
        }
        if (mAudioRecord == null) {
            state = State.ERROR;
            return;
        }
        mAudioRecord.startRecording();
        mAudioRecord.read(mBufferByte, 0, mBufferByte.length); //put audio data over to byte representation buffer

        Logger.d(TAG, "Attempted to start recording, state = " + mAudioRecord.getState());
        state = State.RECORDING;
    }

    public void stop() {

        // clear only resets position and limit, and the bytes stay in the backing array; it runs
        // before the early return, so the clip restarts even without a recorder.
        entireClipBuffer.clear();

        if ((mAudioRecord == null) || (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)) {
            return;
        }
        try {
            mAudioRecord.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // A released recorder cannot be restarted, which is why start recreates it.
        mAudioRecord.release();
        entireClipBuffer.clear();

        state = State.STOPPED;
    }

    /**
     * A mean of 32767 gives 90.3087, and a mean of 3277 gives about 90.31 - 20 = 70.31. A mean of
     * 0, which is also what comes back when not recording, makes log10 yield negative infinity.
     */
    public float getAmplitude() {
        return (float) (MAX_REPORTABLE_DB + 20 * Math.log10(getRawAmplitude()
                / MAX_REPORTABLE_AMP));
    }

    private int getRawAmplitude() {

        int numberOfReadShorts = 0;
        int rawAmplitude = 0;
        int sumRawAmplitude = 0;
        // Outside RECORDING nothing is read and 0 is returned.
        if (state == State.RECORDING) {
            //returns the number of shorts read into mBufferShort
            numberOfReadShorts = mAudioRecord.read(mBufferShort, 0, mBufferShort.length);
            // A negative count is an AudioRecord error code and leaves the result at 0.
            if (numberOfReadShorts >= 0) {
                for (int i = 0; i < numberOfReadShorts; i++) {

                    /*Amplitude is a measure of the sound pressure of each cycle of the audio signal.
                    For integer linear PCM, the bit depth determines the possible maximum and minimum values.
                    For 16-bit samples, it ranges from -32768 to 32767.*/

                    try {
                        entireClipBuffer.put(toBytes(mBufferShort[i]));
                    } catch (BufferOverflowException overflow){
                        // A full clip buffer is cleared and this sample goes to the front, so
                        // writing wraps around instead of failing.
                        entireClipBuffer.clear();
                        entireClipBuffer.put(toBytes(mBufferShort[i]));
                    }

                    //calculate the average sample amplitude
                    sumRawAmplitude += Math.abs(mBufferShort[i]);
                }
                // Guards the division when the read returned no samples.
                if (numberOfReadShorts > 0)
                    rawAmplitude =sumRawAmplitude /numberOfReadShorts;
            }

        }

        return rawAmplitude;
    }


    /**
     * Splits a 16-bit sample into the low byte, then the high byte: 0x1234 becomes {0x34, 0x12},
     * and -2 (0xFFFE) becomes {0xFE, 0xFF}.
     */
    public static byte[] toBytes(short s) {
        return new byte[]{
                (byte)(s & 0x00FF),
                (byte)((s & 0xFF00) >> 8)
        };
    }

}
