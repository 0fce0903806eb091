package com.lansosdk.box;

/** PCM bytes queued with the time they were captured. */
public class AudioFrame {
    public long timestamp;
    /**
     * Stored as given, so later changes to the array show through.
     */
    public byte[] data;

    public AudioFrame(long timestamp, byte[] data) {
        this.timestamp = timestamp;
        this.data = data;
    }
}
