/*
 * Callback told with the Layer when an MV layer has ended.
 */
package com.lansosdk.box;

public interface onMVLayerEndListener {
    void onEnd(Layer v);
}
