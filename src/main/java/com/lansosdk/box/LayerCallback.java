package com.lansosdk.box;

public interface LayerCallback {
    /**
     * Both receive the layer and a time in µs.
     */
    void onFrameAvailable(Layer layer, long ptsUs);

    void onFrame(Layer layer, long ptsUs);
}
