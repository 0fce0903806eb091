// Stand-in for the SDK's GPU renderer: reads the bound framebuffer. Nothing is drawn, so a read
// gives a blank (zeroed) RGBA buffer of the reader's size.
package com.lansosdk.box;

import java.nio.ByteBuffer;

/** Reads the bound framebuffer. */
public class PixelReader {

    private final int width;
    private final int height;

    public PixelReader(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A zeroed direct buffer of width*height*4 bytes (RGBA). */
    public ByteBuffer readPixels() {
        return ByteBuffer.allocateDirect(width * height * 4);
    }
}
