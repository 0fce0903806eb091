// Stand-in for the SDK's GPU renderer: the framebuffer of the out-frame size that the pad draws
// into. It keeps its sizes, its texture id and whether it is bound, and draws nothing.
package com.lansosdk.box;

/** Framebuffer of the out-frame size that the pad draws into. */
public class OffscreenFrame {

    private final int width;
    private final int height;
    private final int padWidth;
    private final int padHeight;
    private int textureId;
    private boolean bound;

    public OffscreenFrame(int width, int height, int padWidth, int padHeight) {
        this.width = width;
        this.height = height;
        this.padWidth = padWidth;
        this.padHeight = padHeight;
        textureId = FrameBuffer2.createTextureId();
    }

    public void bind() {
        bound = true;
    }

    public void unbind() {
        bound = false;
    }

    public void release() {
        bound = false;
        textureId = 0;
    }
}
