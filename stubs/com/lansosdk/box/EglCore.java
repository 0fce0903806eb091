// Stand-in for the SDK's GPU renderer: the EGL display and context. It keeps whether it is alive
// and draws nothing.
package com.lansosdk.box;

/** EGL display and context. */
public class EglCore {

    private final int flags;
    private boolean released;

    public EglCore(Object sharedContext, int flags) {
        this.flags = flags;
    }

    public void release() {
        released = true;
    }
}
