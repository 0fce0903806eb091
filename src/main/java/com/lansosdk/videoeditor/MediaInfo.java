package com.lansosdk.videoeditor;

/** Tracks, sizes and durations of a media file; vDuration in seconds. */
public class MediaInfo {
    public int width;
    public int height;
    public float vDuration;

    public MediaInfo(String path) {
        throw new UnsupportedOperationException();
    }

    public boolean prepare() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException();
    }
}
