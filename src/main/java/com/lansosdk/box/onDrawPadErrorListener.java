/*
 * Callback reporting an error of a DrawPad together with an int code.
 */
package com.lansosdk.box;

public interface onDrawPadErrorListener {
    void onError(DrawPad v, int what);
}
