// Stand-in for the SDK's GPU renderer: a framebuffer with one colour texture. It keeps its size
// and texture id and draws nothing.
package com.lansosdk.box;

/** A framebuffer with one colour texture. */
public class FrameBuffer {

    private final int width;
    private final int height;
    private int textureId;
    private boolean bound;

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        textureId = FrameBuffer2.createTextureId();
    }

    public void bind() {
        bound = true;
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        bound = false;
        textureId = 0;
    }
}
