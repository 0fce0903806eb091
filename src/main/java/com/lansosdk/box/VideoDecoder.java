package com.lansosdk.box;

import android.view.Surface;

/** Decodes a video file into a Surface. */
public class VideoDecoder {

    public VideoDecoder(Surface surface, String path) {
        throw new UnsupportedOperationException();
    }

    public boolean prepare() {
        throw new UnsupportedOperationException();
    }

    public void addRepeatRange(long startUs, long endUs, int count) {
        throw new UnsupportedOperationException();
    }

    public void setLooping(boolean looping) {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void startAt(long timeUs) {
        throw new UnsupportedOperationException();
    }

    public boolean decodeFrame() {
        throw new UnsupportedOperationException();
    }

    public boolean isEnd() {
        throw new UnsupportedOperationException();
    }

    public boolean isFinished() {
        throw new UnsupportedOperationException();
    }

    public boolean isRunning() {
        throw new UnsupportedOperationException();
    }

    public long getOriginTimeUs() {
        throw new UnsupportedOperationException();
    }

    public long getCurrentTimeUs() {
        throw new UnsupportedOperationException();
    }

    public long getTimestamp() {
        throw new UnsupportedOperationException();
    }

    public void seekTo(long timeUs) {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
