package com.ixdavan.mmid.MobileSDK;

public enum GNStatusEnum {
    /** an operation records from the microphone; the percentage tells how much of it is done */
    RECORDING,
    /** a recognize stream session takes audio */
    LISTENING,
    /** the audio is being identified */
    FINGERPRINTING
}
