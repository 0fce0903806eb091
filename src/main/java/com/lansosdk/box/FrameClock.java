package com.lansosdk.box;

/** Lets each frame time through once: only a pts later than the last one accepted is drawn. */
public class FrameClock {

    /**
     * Starts below every valid pts, so a first frame at 0 is drawn.
     */
    private long lastPtsUs = -1;

    public FrameClock(String tag) {
    }

    /** True (and remembered) if the pts is later than the last accepted one; a pts below 0 is no frame. */
    public boolean shouldDrawFrame(long ptsUs) {
        // Equal times are refused too, so a repeated pts is drawn once.
        if (ptsUs < 0 || ptsUs <= lastPtsUs) {
            return false;
        }
        lastPtsUs = ptsUs;
        return true;
    }
}
