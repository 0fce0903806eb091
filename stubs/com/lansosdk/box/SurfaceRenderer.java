package com.lansosdk.box;

/** Offscreen EGL context and surface used when no encoder exists. */
public class SurfaceRenderer {

    public SurfaceRenderer() {
        throw new UnsupportedOperationException();
    }

    public void setSize(int width, int height) {
        throw new UnsupportedOperationException();
    }

    public void setup() {
        throw new UnsupportedOperationException();
    }

    public void makeCurrent() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
