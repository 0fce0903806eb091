package com.lansosdk.box;

/** Starts the camera pad's encoder off the render thread. */
public class EncoderStartTask implements Runnable {

    public EncoderStartTask(DrawPadCameraRunnable pad) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
