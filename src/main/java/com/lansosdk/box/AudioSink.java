package com.lansosdk.box;

import android.view.Surface;

/** Camera recorder: video encoder with an optional AAC track in one MP4. */
public class AudioSink {
    public static boolean editModeVideo;

    public AudioSink() {
        throw new UnsupportedOperationException();
    }

    public void prepare(int width, int height, int bitrate, int frameRate, String path) {
        throw new UnsupportedOperationException();
    }

    public Surface getInputSurface() {
        throw new UnsupportedOperationException();
    }

    public void setAudioParam(int sampleRate, int channels, int bitrate) {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void drainEncoder(boolean endOfStream) {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
