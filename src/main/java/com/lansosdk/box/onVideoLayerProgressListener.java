/*
 * Callback giving a Layer's progress as its current time in us.
 */
package com.lansosdk.box;

public interface onVideoLayerProgressListener {
    void onProgress(Layer v, long currentTimeUs);
}
