/*
 * Callback told with a Layer once it becomes available.
 */
package com.lansosdk.box;

public interface onLayerAvailableListener {
    void onAvailable(Layer v);
}
