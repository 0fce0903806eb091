package com.lansosdk.box;

/** H.264 encoder with an EGL input surface, written to an MP4 file. */
public class VideoEncoder {

    public VideoEncoder() {
        throw new UnsupportedOperationException();
    }

    public void prepare() {
        throw new UnsupportedOperationException();
    }

    public boolean setup(int width, int height, int bitrate, int frameRate, String path) {
        throw new UnsupportedOperationException();
    }

    public void makeCurrent() {
        throw new UnsupportedOperationException();
    }

    public void startEncoding() {
        throw new UnsupportedOperationException();
    }

    public boolean isStarted() {
        throw new UnsupportedOperationException();
    }

    public void startFrame() {
        throw new UnsupportedOperationException();
    }

    public boolean isFrameAvailable() {
        throw new UnsupportedOperationException();
    }

    public long encodeFrame(long ptsUs) {
        throw new UnsupportedOperationException();
    }

    public long drainOutput(boolean endOfStream) {
        throw new UnsupportedOperationException();
    }

    public long finish() {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
