package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Delivers Layer messages to its listeners on the creator's Looper. */
public class LayerHandler extends Handler {

    private final Layer layer;

    public LayerHandler(Layer owner, Layer layer, Looper looper) {
        super(looper);
        this.layer = layer;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes not listed are ignored; a listener left null is skipped.
        switch (msg.what) {
            case 804: // the layer has ended
                if (layer.mvLayerEndListener != null) {
                    layer.mvLayerEndListener.onEnd(layer);
                }
                break;
            case 805:
                if (layer.availableListener != null) {
                    layer.availableListener.onAvailable(layer);
                }
                break;
            case 7804: // layer time in µs, high and low 32 bits in arg1/arg2
                // The mask keeps a negative low word from sign-extending over the high bits: arg1
                // 1 and arg2 -1 give 8589934591.
                layer.onLayerTick(layer, ((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL));
                break;
            default:
                break;
        }
    }
}
