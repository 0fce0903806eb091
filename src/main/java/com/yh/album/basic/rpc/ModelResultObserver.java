/*
 * Marker type for observers of model responses, which ModelObserver implements.
 */
package com.yh.album.basic.rpc;

import io.reactivex.Observer;

public interface ModelResultObserver<T> extends Observer<T> {
}
