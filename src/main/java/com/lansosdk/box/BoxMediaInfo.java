package com.lansosdk.box;

/** Tracks, sizes, rates and durations of a media file; durations in seconds. */
public class BoxMediaInfo {
    public int vWidth;
    public int vHeight;
    public int vCodecWidth;
    public int vCodecHeight;
    public int vRotateAngle;
    public int vBitRate;
    public float vFrameRate;
    public float vDuration;
    public float aDuration;
    public int aChannels;
    public int aSampleRate;
    public int aBitRate;

    public BoxMediaInfo(String path, boolean log) {
        throw new UnsupportedOperationException();
    }

    public boolean prepare() {
        throw new UnsupportedOperationException();
    }

    public boolean isHaveAudio() {
        throw new UnsupportedOperationException();
    }

    public boolean isHaveVideo() {
        throw new UnsupportedOperationException();
    }

    public int getWidth() {
        throw new UnsupportedOperationException();
    }

    public int getHeight() {
        throw new UnsupportedOperationException();
    }
}
