/*
 * Turns PCM audio or an audio file into a fingerprint string through a native extractor that is
 * loaded when the class initializes, and separately scores noise and loudness. Each fingerprint
 * entry point clears the error field, fills a Fingerprint_info_t and hands the audio to
 * calculateFingerPrint or calculateFingerPrintFromStream, which create native state, feed samples,
 * read the fingerprint and destroy the state; the buffer overloads first check there is enough
 * audio. Results come back as a String array whose first slot is the error message (null on
 * success) and whose second is the fingerprint, and all calls on one instance share the single
 * error field.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class FPXJNI {

    /**
     * Message of the last failed fingerprint call; each fingerprinting entry point sets it to null
     * first, and classifyMIDStreamFromPcm leaves it untouched.
     */
    private String error;

    static {
        try {
            System.loadLibrary("gnmc_fpx.3.2.0.144");
        } catch (java.lang.UnsatisfiedLinkError e) {
            android.util.Log.e("JNI", "WARNING: Could not load libgnmc_fpx.so");
        }
    }

    FPXJNI() {
        // Native setup runs once per instance, before any other native call on it.
        nativeInitialize();
    }

    /**
     * Divides the per-sample size by the channel count and maps the per-channel width to the
     * native encoding code: 2 bytes gives 1, 1 byte gives 2, anything else gives 0. For example,
     * stereo with 4 bytes per sample gives 4/2=2, so code 1; integer division makes 3/2 count as 1
     * byte.
     */
    private int getEncodingFromPcm(int num_channels, int sample_size) {
        int encoding;
        int bytes_per_sample = sample_size / num_channels;
        if (bytes_per_sample == 2) {
            encoding = 1;
        } else if (bytes_per_sample == 1) {
            encoding = 2;
        } else {
            encoding = 0;
        }

        return encoding;
    }

    /**
     * Decodes the file with DECODERJNI; failures return three slots (the error and two nulls),
     * while success returns two, so only the first two slots are common to both.
     */
    String[] fingerprintMIDFileFromFile( File inFile, FPXCallback callback, GNConfig config) {
        error = null;
        DECODERJNI decoderJNI = new DECODERJNI();

        callback.fpxDebugMsg("\n<<<<<Decoding " + inFile.getName() + ">>>>>");
        if (!inFile.exists()) {
            error = "Could not find " + inFile.getName();
            callback.fpxDebugMsg(error);
            return new String[]{getError(), null, null};
        }

        if (!decoderJNI.setSource(inFile.getAbsolutePath())) {
            error = "Unsupported file format. Please check the file.";
            callback.fpxDebugMsg(error);
            return new String[]{getError(), null, null};
        }

        String fingerPrint = decoderJNI.getFingerprint();
        if (fingerPrint == null) {
            // A status of -10 is reported as too little audio; any other code is embedded in the
            // message.
            if (decoderJNI.getErrorCode() == -10) {
                error = "Not enough audio in input stream.";
            } else {
                error = "Cannot generate fingerprint. error:" + decoderJNI.getErrorCode();
            }
            callback.fpxDebugMsg(error);
            return new String[]{getError(), null, null};
        }

        String[] results = new String[]{getError(), fingerPrint};
        GNAssert.Assert(results != null, "results is null");

        return results;
    }

    /**
     * A null stream skips fingerprinting and returns {null, null}; otherwise the stream is read
     * until the native side has enough, with bitsPerSecond passed to getEncodingFromPcm as the
     * per-sample size.
     */
    String[] fingerprintMIDFileFromPcm(InputStream pcmInputStream, int sampleRate, int numChannels, int bitsPerSecond, FPXCallback callback,
                                       GNConfig config) {
        error = null;

        callback.fpxDebugMsg("\n<<<<<Fingerprinting pcm file>>>>>");
        String fp = null;
        Fingerprint_info_t info;
        if (pcmInputStream != null) {
            info = new Fingerprint_info_t();
            info.alg_name = "GNFPALG_7";
            info.alg_version = "1.1";
            info.sample_rate = sampleRate;
            info.channels = numChannels;
            info.encoding = getEncodingFromPcm(numChannels, bitsPerSecond);
            fp = calculateFingerPrintFromStream(pcmInputStream, callback, config, info);
        }
        return new String[]{getError(), fp};
    }

    String[] fingerprintMIDFileFromPcm(GNSampleBuffer sampleBuffer, FPXCallback callback, GNConfig config) {
        error = null;

        callback.fpxDebugMsg("Reading pcm stream");
        int min_pcm_dataSize;

        byte[] sampleBytes = sampleBuffer.samples;  // samples are already bytes
        int bytesPerSecond = sampleBuffer.getBytesPerSample();
        int sampleRate = sampleBuffer.getSampleRate();
        int numChannels = sampleBuffer.getNumChannels();
        double fingerprintRecordingSeconds = 20;
        // Requires 20 seconds of audio, computed as sampleRate × 20 × getBytesPerSample(); for
        // example, 44100 Hz at 4 bytes gives 3,528,000 bytes.
        min_pcm_dataSize = (int) (sampleRate * fingerprintRecordingSeconds * bytesPerSecond);

        if (sampleBytes.length < min_pcm_dataSize) {
            error = "Not enough audio in input stream.  Need at least "
                    + min_pcm_dataSize + " bytes of pcm samples, got "
                    + sampleBytes.length + " bytes";
            callback.fpxDebugMsg(error);
            return new String[]{getError(), null};
        }

        String fp = null;
        Fingerprint_info_t info;
        if(sampleBytes != null) {
            info = new Fingerprint_info_t();
            info.alg_name = "GNFPALG_7";
            info.alg_version = "1.1";
            info.sample_rate = sampleRate;
            info.channels = numChannels;
            info.encoding = getEncodingFromPcm(numChannels, bytesPerSecond);
            // The whole array goes to the native side in one call; unlike the stream variant, this
            // path does not trim it.
            fp = calculateFingerPrint(sampleBytes, callback, config, info);
        }
        return new String[]{getError(), fp};
    }

    String[] fingerprintMIDStreamFromPcm(GNSampleBuffer sampleBuffer, FPXCallback callback, GNConfig config) {
        error = null;
        callback.fpxDebugMsg("\n<<<<<Fingerprinting pcm stream>>>>>");


        int min_pcm_dataSize;

        byte[] sampleBytes = sampleBuffer.samples;
        int bytesPerSecond = sampleBuffer.getBytesPerSample();
        int sampleRate = sampleBuffer.getSampleRate();
        int numChannels = sampleBuffer.getNumChannels();
        int fingerprintRecordingSeconds;


        // Parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException instead
        // of falling back to the default case.
        int fingerPrintBlockRequired = Integer.valueOf(config.getProperty("content.musicid.querypreference.minfingerprintblockrequired"));

        // each case requires half a second more than its number of seconds
        switch (fingerPrintBlockRequired){
            case 1:
                fingerprintRecordingSeconds = 3;
                min_pcm_dataSize = (int) (sampleRate * (fingerprintRecordingSeconds + 0.5) * bytesPerSecond);
                break;
            case 2:
                fingerprintRecordingSeconds = 6;
                min_pcm_dataSize = (int) (sampleRate * (fingerprintRecordingSeconds + 0.5) * bytesPerSecond);
                break;
            case 3:
                fingerprintRecordingSeconds = 9;
                min_pcm_dataSize = (int) (sampleRate * (fingerprintRecordingSeconds + 0.5) * bytesPerSecond);
                break;
            case 4:
                fingerprintRecordingSeconds = 12;
                min_pcm_dataSize = (int) (sampleRate * (fingerprintRecordingSeconds + 0.5) * bytesPerSecond);
                break;
            default:
                fingerprintRecordingSeconds = 15;
                min_pcm_dataSize = (int) (sampleRate * (fingerprintRecordingSeconds + 0.5) * bytesPerSecond);
                break;
        }

        // make sure pcm stream exceeds minimum bytes required for processing
        if (sampleBytes.length < min_pcm_dataSize) {
            error = "Not enough audio in input stream.  Need at least "
                    + min_pcm_dataSize + " bytes of pcm samples, got "
                    + sampleBytes.length + " bytes";
            callback.fpxDebugMsg(error);
            return new String[]{getError(), null};
        }
        // use at most 15.5 seconds of audio
        int max_pcm_dataSize = (int) (sampleRate * 15.5 * bytesPerSecond);

        byte[] stream;
        // Longer input is cut to its first max_pcm_dataSize bytes (for example, 248,000 bytes at
        // 8000 Hz and 2 bytes per sample); shorter input is passed as it is, without copying.
        if (sampleBytes.length > max_pcm_dataSize) {
            stream = new byte[max_pcm_dataSize];
            System.arraycopy(sampleBytes, 0, stream, 0, max_pcm_dataSize);
        } else {
                stream = sampleBytes;
        }

        Fingerprint_info_t info = new Fingerprint_info_t();
        // Streams use algorithm GNFPALG_1, while both fingerprintMIDFileFromPcm overloads use
        // GNFPALG_7.
        info.alg_name = "GNFPALG_1";
        info.alg_version = "1.1";
        info.channels = numChannels;
        info.encoding = getEncodingFromPcm(numChannels, bytesPerSecond);
        info.sample_rate = sampleRate;
        String fp = null;
        if (stream != null) {
            fp = calculateFingerPrint(stream, callback, config, info);
        }
        return new String[]{getError(), fp};

    }


    String[] classifyMIDStreamFromPcm(GNSampleBuffer sampleBuffer, FPXCallback callback, GNConfig config) {

        byte[] stream = sampleBuffer.samples;
        // Both levels are computed over the full sample array, with its length in bytes passed as
        // the sample count.
        int noiseLevel = nativeGetNoiseLevel(stream, stream.length, sampleBuffer.sampleRate, sampleBuffer.numChannels);
        int loudnessLevel = nativeGetLoudnessLevel(stream, stream.length, sampleBuffer.sampleRate, sampleBuffer.numChannels);

        // Inverts the raw loudness so that larger means quieter, and clamps raw values above 999
        // to 0; for example, raw 30 becomes 969.
        if(loudnessLevel > 999){
            loudnessLevel = 0;
        } else {
            loudnessLevel = 999 - loudnessLevel;
        }

        // Rejects audio only when audioChecking is true, the raw loudness is below 49, and the
        // noise level is above 90.
        if (config.getBooleanProperty("audioChecking") && loudnessLevel > 950 && noiseLevel > 90){
            Log.e("Unsuitable Audio", Integer.toString(loudnessLevel) + "/" + Integer.toString(noiseLevel));
            String error = "Audio unsuitable for recognition. Please re-record.";
            return new String[]{error,null};
        }

        // Success returns a null error and an XML classifier block, with type 1001 holding the
        // noise level and type 2001 the inverted loudness.
        String classification = "<CLASSIFIER VERSION=\"1.2\">\n" +
                "\t<CLASSIFICATION TYPE=\"1001\" APPLY=\"True\">" +
                Integer.toString(noiseLevel) +
                "</CLASSIFICATION>\n" +
                "\t<CLASSIFICATION TYPE=\"2001\" APPLY=\"True\">" +
                Integer.toString(loudnessLevel) +
                "</CLASSIFICATION>\n" +
                "  </CLASSIFIER>\n  ";

        return new String[]{null, classification};
        
    }


    /**
     * A creation failure returns before any native state exists; every later failure destroys the
     * fingerprinter before returning null, and success destroys it after copying the fingerprint.
     */
    private String calculateFingerPrintFromStream(InputStream pcmInputStream, FPXCallback callback, GNConfig config, Fingerprint_info_t info) {

        boolean done = false;
        String fp;
        long t = System.currentTimeMillis();

        /* get version */
        callback.fpxDebugMsg(nativeGetVersion());

        /* create fingerprint instance */
        BlobHolder stateInitBlob = new BlobHolder();
        int error_code = nativeCreateFingerprinter(info, stateInitBlob);
        if (error_code != 0) {
            error = "An error occurred while creating the native fingerprinter. Please check the audio format.";
            callback.fpxDebugMsg(error);
            return null;
        }

        // feed samples until the fingerprinter reports it has enough
        try {
            byte[] pcm = new byte[4096];
            int bytesRead;
            // Reads 4096-byte chunks and stops at the first chunk after which the native side
            // reports it has enough; a read of 0 or end of stream (-1) also ends the loop, and the
            // rest of the stream is left unread.
            while ((bytesRead = pcmInputStream.read(pcm, 0, 4096)) > 0) {
                done = nativeAddSamples(stateInitBlob.blob, pcm, bytesRead);
                if (done) {
                    break;
                }
            }
        } catch (IOException e) {
            nativeDestroyFingerprinter(stateInitBlob.blob);
            error = "An error occurred while reading the input stream: " + e.getMessage();
            callback.fpxDebugMsg(error);
            return null;
        }

        // The stream ran out before the fingerprinter signalled completion.
        if (!done) {
            nativeDestroyFingerprinter(stateInitBlob.blob);
            error = "Not enough audio in input stream.";
            callback.fpxDebugMsg(error);
            return null;
        }

        BlobHolder fingerprintBlob = new BlobHolder();
        if( nativeGetFingerprint(stateInitBlob.blob, fingerprintBlob) != 0) {
            nativeDestroyFingerprinter(stateInitBlob.blob);
            error = "An error occurred while getting the fingerprint from the native fpx.";
            callback.fpxDebugMsg(error);
            return null;
        }

        // The blob bytes are decoded with the platform default charset.
        fp = new String(fingerprintBlob.blob);
        callback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100);
        callback.fpxDebugMsg("Fingerprint Time: " + (System.currentTimeMillis() - t));

        nativeDestroyFingerprinter(stateInitBlob.blob);
        return fp;
    }

     private String calculateFingerPrint(byte[] b, FPXCallback callback, GNConfig config, Fingerprint_info_t info) {
        boolean done = false;
        String fp = null;
        long t = System.currentTimeMillis();

        /* get version */
        callback.fpxDebugMsg(nativeGetVersion());

        /* create fingerprint instance */
        BlobHolder stateInitBlob = new BlobHolder();
        int error_code = nativeCreateFingerprinter(info, stateInitBlob);
        if (error_code != 0) {
            error = "An error occurred while creating the native fingerprinter.";
            callback.fpxDebugMsg(error);
            return null;
        }

        /* pass in entire byte array */
        done = nativeAddSamples(stateInitBlob.blob, b, b.length);
        if (!done) {
            nativeDestroyFingerprinter(stateInitBlob.blob);
            error = "An error occurred while adding samples to the native fpx.";
            callback.fpxDebugMsg(error);
            return null;
        }

        BlobHolder fingerprintBlob = new BlobHolder();
        if( nativeGetFingerprint(stateInitBlob.blob, fingerprintBlob) != 0) {
            nativeDestroyFingerprinter(stateInitBlob.blob);
            error = "An error occurred while getting the fingerprint from the native fpx.";
            callback.fpxDebugMsg(error);
            return null;
        }

        fp = new String(fingerprintBlob.blob);
        callback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100);
        callback.fpxDebugMsg("Fingerprint Time: " + (System.currentTimeMillis() - t));

        nativeDestroyFingerprinter(stateInitBlob.blob);
        return fp;
    }

    public String getError() {
        return error;
    }

    public native int nativeInitialize();

    public native void nativeShutdown();

    public native String nativeGetVersion();

    /**
     * Fills blob with opaque native state, which the add, get and destroy calls take as their
     * first argument.
     */
    public native int nativeCreateFingerprinter(Fingerprint_info_t info, BlobHolder blob);

    /**
     * Returns true once the state has enough samples to produce a fingerprint, as both calculate
     * methods rely on.
     */
    public native boolean nativeAddSamples(byte[] state, byte[] samples, int num_samples);

    public native void nativeDestroyFingerprinter(byte[] state);

    public native int nativeGetFingerprint(byte[] state, BlobHolder blob);

    public native int nativeGetNoiseLevel(byte[] samples, int num_samples, int sample_rate, int channels);

    public native int nativeGetLoudnessLevel(byte[] samples, int num_samples, int sample_rate, int channels);
}
