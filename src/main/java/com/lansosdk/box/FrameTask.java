package com.lansosdk.box;

import java.util.TimerTask;

/** Marks that the camera pad should draw a frame. */
public class FrameTask extends TimerTask {

    public FrameTask(DrawPadCameraRunnable pad) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
