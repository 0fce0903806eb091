/*
 * Callback handing a snapshot Bitmap of a DrawPad to its listener.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface onDrawPadSnapShotListener {
    void onSnapShot(DrawPad v, Bitmap bmp);
}
