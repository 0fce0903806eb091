package com.lansosdk.box;

import android.view.Surface;

/** H.264 encoder with an input Surface, written to an MP4 file. */
public class SurfaceVideoEncoder {
    public boolean started;

    public SurfaceVideoEncoder() {
        throw new UnsupportedOperationException();
    }

    public void prepare(int width, int height, int bitrate, int frameRate, String path) {
        throw new UnsupportedOperationException();
    }

    public Surface getInputSurface() {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void drain(boolean endOfStream) {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
