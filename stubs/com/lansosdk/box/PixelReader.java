package com.lansosdk.box;

import java.nio.ByteBuffer;

/** Reads the bound framebuffer. */
public class PixelReader {

    public PixelReader(int width, int height) {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer readPixels() {
        throw new UnsupportedOperationException();
    }
}
