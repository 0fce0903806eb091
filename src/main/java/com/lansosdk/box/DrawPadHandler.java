package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;

/** Delivers DrawPad messages to its listeners on the creator's Looper. */
public class DrawPadHandler extends Handler {

    public DrawPadHandler(DrawPad owner, DrawPad pad, Looper looper) {
        throw new UnsupportedOperationException();
    }
}
