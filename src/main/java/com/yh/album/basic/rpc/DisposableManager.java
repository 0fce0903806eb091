/*
 * Tracks the live Rx subscriptions an owner holds. The observers add one on subscribe and remove
 * it on next, error or complete.
 */
package com.yh.album.basic.rpc;

import io.reactivex.disposables.Disposable;

public interface DisposableManager {

    void addDisposable(Disposable disposable);

    void removeDisposable(Disposable disposable);
}
