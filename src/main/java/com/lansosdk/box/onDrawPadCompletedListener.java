/*
 * Callback told with the DrawPad once it has completed.
 */
package com.lansosdk.box;

public interface onDrawPadCompletedListener {
    void onCompleted(DrawPad v);
}
