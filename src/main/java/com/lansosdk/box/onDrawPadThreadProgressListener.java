/*
 * Callback giving the current time from a DrawPad's thread, in us.
 */
package com.lansosdk.box;

public interface onDrawPadThreadProgressListener {
    void onThreadProgress(DrawPad v, long currentTimeUs);
}
