package com.lansosdk.box;

/** Framebuffer of the out-frame size that the pad draws into. */
public class OffscreenFrame {

    public OffscreenFrame(int width, int height, int padWidth, int padHeight) {
        throw new UnsupportedOperationException();
    }

    public void bind() {
        throw new UnsupportedOperationException();
    }

    public void unbind() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
