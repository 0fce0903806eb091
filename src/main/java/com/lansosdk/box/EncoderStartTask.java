package com.lansosdk.box;

/** Starts the camera pad's encoder off the render thread. */
public class EncoderStartTask implements Runnable {

    private final DrawPadCameraRunnable pad;

    public EncoderStartTask(DrawPadCameraRunnable pad) {
        this.pad = pad;
    }

    @Override
    public void run() {
        pad.startEncoding();
        // Cleared only after startEncoding returns, so while it is set a start is still under way.
        pad.encoderStarting = false;
    }
}
