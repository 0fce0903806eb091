package com.lansosdk.box;

/** Accepts a pts when it is new and at least one frame interval after the last one. */
public class FrameClock {

    public FrameClock(String tag) {
        throw new UnsupportedOperationException();
    }

    public boolean shouldDrawFrame(long ptsUs) {
        throw new UnsupportedOperationException();
    }
}
