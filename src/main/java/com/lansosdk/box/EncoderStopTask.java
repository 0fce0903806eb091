package com.lansosdk.box;

/** Releases the camera pad's encoder off the render thread. */
public class EncoderStopTask implements Runnable {

    public EncoderStopTask(DrawPadCameraRunnable pad) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
