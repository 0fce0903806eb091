package com.lansosdk.box;

/** A framebuffer with one colour texture; also makes external OES textures. */
public class FrameBuffer2 {

    public FrameBuffer2(int width, int height) {
        throw new UnsupportedOperationException();
    }

    public static int createTextureId() {
        throw new UnsupportedOperationException();
    }

    public int getTextureId() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
