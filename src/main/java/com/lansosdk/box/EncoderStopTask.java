package com.lansosdk.box;

/** Releases the camera pad's encoder off the render thread. */
public class EncoderStopTask implements Runnable {

    private final DrawPadCameraRunnable pad;

    public EncoderStopTask(DrawPadCameraRunnable pad) {
        this.pad = pad;
    }

    @Override
    public void run() {
        pad.releaseEncoder();
        // Cleared only after releaseEncoder returns, so the segment counts as stopping until the
        // encoder is gone.
        pad.segmentStopping = false;
    }
}
