package com.lansosdk.box;

/** Output path of the mixed audio. */
public class AudioFilter {
    /**
     * Read by AudioPad.prepare, which opens the encoder on this path.
     */
    public String path;

    public AudioFilter(String path) {
        this.path = path;
    }
}
