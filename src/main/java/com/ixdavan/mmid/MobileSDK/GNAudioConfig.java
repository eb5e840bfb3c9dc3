package com.ixdavan.mmid.MobileSDK;

/**
 * Format of the PCM audio handed to the SDK: sample rate in hertz, bytes per sample and number of
 * channels. 16-bit samples are little-endian.
 */
public class GNAudioConfig {
    final int sampleRate;
    final int bytesPerSample;
    final int numChannels;

    public GNAudioConfig(int sampleRate, int bytesPerSample, int numChannels) {
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        this.numChannels = numChannels;
    }
}
