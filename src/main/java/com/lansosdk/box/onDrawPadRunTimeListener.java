/*
 * Callback giving a DrawPad's run time as its current time in us.
 */
package com.lansosdk.box;

public interface onDrawPadRunTimeListener {
    void onRunTime(DrawPad v, long currentTimeUs);
}
