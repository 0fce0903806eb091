/*
 * Marker type for observers of raw, unwrapped responses, which RawObserver implements.
 */
package com.yh.album.basic.rpc;

import io.reactivex.Observer;

public interface RawResultObserver<T> extends Observer<T> {

}
