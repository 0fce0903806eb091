package com.lansosdk.box;

import android.view.Surface;

/** EGL window surface over a Surface. */
public class WindowSurface {

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        throw new UnsupportedOperationException();
    }

    public boolean createSurface() {
        throw new UnsupportedOperationException();
    }

    public boolean isValid() {
        throw new UnsupportedOperationException();
    }

    public void makeCurrent() {
        throw new UnsupportedOperationException();
    }

    public void setPresentationTime(long nsecs) {
        throw new UnsupportedOperationException();
    }

    public boolean swapBuffers() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
