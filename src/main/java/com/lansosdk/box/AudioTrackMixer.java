package com.lansosdk.box;

/** Decodes background music and feeds it to an AudioLine. */
public class AudioTrackMixer {

    public AudioTrackMixer(String path, AudioLine line) {
        throw new UnsupportedOperationException();
    }

    public boolean prepare() {
        throw new UnsupportedOperationException();
    }

    public boolean isRunning() {
        throw new UnsupportedOperationException();
    }

    public void pause() {
        throw new UnsupportedOperationException();
    }

    public void resume() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
