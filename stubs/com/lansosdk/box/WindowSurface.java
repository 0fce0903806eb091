// Stand-in for the SDK's GPU renderer: an EGL window surface over a Surface. It keeps the surface,
// whether it was created and the last presentation time, and draws nothing.
package com.lansosdk.box;

import android.view.Surface;

/** EGL window surface over a Surface. */
public class WindowSurface {

    private EglCore eglCore;
    private Surface surface;
    private boolean created;
    private long presentationTimeNs;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        created = eglCore != null && surface != null;
    }

    /** Creates the surface again after a release; true when there is a Surface to draw into. */
    public boolean createSurface() {
        created = eglCore != null && surface != null;
        return created;
    }

    public boolean isValid() {
        return created;
    }

    public void makeCurrent() {
    }

    public void setPresentationTime(long nsecs) {
        presentationTimeNs = nsecs;
    }

    public boolean swapBuffers() {
        return created;
    }

    public void release() {
        created = false;
    }
}
