/*
 * Callback handing out a DrawPad frame as an Object, with its type and time.
 */
package com.lansosdk.box;

public interface onDrawPadOutFrameListener {
    void onDrawPadOutFrame(DrawPad v, Object obj, int type, long ptsUs);
}
