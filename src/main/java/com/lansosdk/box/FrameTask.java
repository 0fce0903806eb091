package com.lansosdk.box;

import java.util.TimerTask;

/** Marks that the camera pad should draw a frame. */
public class FrameTask extends TimerTask {

    private final DrawPadCameraRunnable pad;

    public FrameTask(DrawPadCameraRunnable pad) {
        this.pad = pad;
    }

    @Override
    public void run() {
        // Only raises the flag, under cameraLock; the drawing itself is left to the pad.
        synchronized (pad.cameraLock) {
            pad.needDrawFrame = true;
        }
    }
}
