package com.lansosdk.box;

public interface IAudioSourceInput {
    /**
     * Receives a block of audio bytes with its time in µs.
     */
    void samplesInput(byte[] samples, long ptsUs);
}
