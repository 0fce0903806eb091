// Stand-in for the SDK's GPU renderer: a framebuffer with one colour texture, and the maker of
// texture ids. It hands out increasing ids, keeps its size and draws nothing.
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicInteger;

/** A framebuffer with one colour texture; also makes external OES textures. */
public class FrameBuffer2 {

    private static final AtomicInteger lastTextureId = new AtomicInteger();

    private final int width;
    private final int height;
    private int textureId;

    public FrameBuffer2(int width, int height) {
        this.width = width;
        this.height = height;
        textureId = createTextureId();
    }

    /** A new texture id, one more than the last one handed out. */
    public static int createTextureId() {
        return lastTextureId.incrementAndGet();
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        textureId = 0;
    }
}
