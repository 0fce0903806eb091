package com.lansosdk.box;

/** EGL display and context. */
public class EglCore {

    public EglCore(Object sharedContext, int flags) {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
