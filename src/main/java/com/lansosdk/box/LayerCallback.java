package com.lansosdk.box;

public interface LayerCallback {
    void onFrameAvailable(Layer v, long ptsUs);

    void onFrame(Layer v, long ptsUs);
}
