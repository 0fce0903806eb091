/*
 * Callback told with the BitmapGetFilters once it has completed.
 */
package com.lansosdk.box;

public interface onGetFiltersCompletedListener {
    void onCompleted(BitmapGetFilters v);
}
