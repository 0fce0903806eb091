/*
 * Callback giving a DrawPad's progress as its current time in us.
 */
package com.lansosdk.box;

public interface onDrawPadProgressListener {
    void onProgress(DrawPad v, long currentTimeUs);
}
