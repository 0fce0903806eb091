// Stand-in for the SDK's GPU renderer: the offscreen EGL context and surface used when no encoder
// exists. It keeps its size and draws nothing.
package com.lansosdk.box;

/** Offscreen EGL context and surface used when no encoder exists. */
public class SurfaceRenderer {

    private int width;
    private int height;
    private boolean ready;

    public SurfaceRenderer() {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setup() {
        ready = true;
    }

    public void makeCurrent() {
    }

    public void release() {
        ready = false;
    }
}
