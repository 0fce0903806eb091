package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;

/** Delivers Layer messages to its listeners on the creator's Looper. */
public class LayerHandler extends Handler {

    public LayerHandler(Layer owner, Layer layer, Looper looper) {
        throw new UnsupportedOperationException();
    }
}
