package com.lansosdk.box;

/** Decodes an audio file to PCM. */
public class AudioDecoder {

    public void addRepeat(long startUs, long endUs, int count) {
        throw new UnsupportedOperationException();
    }

    public void setTimeStretch(float speed, long startUs, long endUs, boolean enable) {
        throw new UnsupportedOperationException();
    }

    public boolean seek(long timeUs) {
        throw new UnsupportedOperationException();
    }

    public void setLooping(boolean looping) {
        throw new UnsupportedOperationException();
    }
}
