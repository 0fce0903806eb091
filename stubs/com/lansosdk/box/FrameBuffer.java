package com.lansosdk.box;

/** A framebuffer with one colour texture. */
public class FrameBuffer {

    public FrameBuffer(int width, int height) {
        throw new UnsupportedOperationException();
    }

    public void bind() {
        throw new UnsupportedOperationException();
    }

    public int getTextureId() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
