package com.lansosdk.box;

/** Microphone capture feeding an AudioSink. */
public class MicLine {
    public boolean paused;
    public long readTimestamp;
    public long recordStartTime;

    public MicLine(boolean enable) {
        throw new UnsupportedOperationException();
    }

    public void setVolume(float volume) {
        throw new UnsupportedOperationException();
    }

    public void setAudioSink(AudioSink sink) {
        throw new UnsupportedOperationException();
    }

    public void setSampleSpeed(float speed) {
        throw new UnsupportedOperationException();
    }

    public boolean isRecording() {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void pause() {
        throw new UnsupportedOperationException();
    }

    public void resume() {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
