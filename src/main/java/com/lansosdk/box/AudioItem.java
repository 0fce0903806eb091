package com.lansosdk.box;

/** One audio input of an AudioConcatManager. */
public class AudioItem {
    public String path;
    public String pcmPath;
    public String format;
    public String suffix;
    public int channels;
    public long startUs;
    public long durationUs;

    public AudioItem(String path) {
        throw new UnsupportedOperationException();
    }

    public AudioItem(String pcmPath, int sampleRate, int channels, long durationUs, boolean loop) {
        throw new UnsupportedOperationException();
    }

    public boolean prepare() {
        throw new UnsupportedOperationException();
    }

    public void convertToPcm() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
