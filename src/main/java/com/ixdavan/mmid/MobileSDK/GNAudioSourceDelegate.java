package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the audio of a GNAudioSourceMic. On an error data is null.
 */
public interface GNAudioSourceDelegate {
    void audioBufferReady(byte[] data, boolean isError);
}
