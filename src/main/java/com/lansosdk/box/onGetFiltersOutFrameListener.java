/*
 * Callback handing an output of a BitmapGetFilters over as an Object.
 */
package com.lansosdk.box;

public interface onGetFiltersOutFrameListener {
    void onOutFrame(BitmapGetFilters v, Object obj);
}
