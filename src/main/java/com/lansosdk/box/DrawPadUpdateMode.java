package com.lansosdk.box;

/** When a DrawPad draws a new frame. */
public enum DrawPadUpdateMode {
    /**
     * DualMediaLayer and LottieLayer are created with AUTO_FLUSH.
     */
    AUTO_FLUSH,
    ALL_VIDEO_READY
}
