/*
 * Rx observer that passes each item straight to the callback's onSuccess, without checking any
 * code. Subscription, error mapping and deregistration come from BaseObserver.
 */
package com.yh.album.basic.rpc;

import com.yh.album.basic.utils.LogUtils;

import io.reactivex.disposables.Disposable;

public abstract class RawObserver<T> extends BaseObserver implements RawResultObserver<T> {

    @Override
    public void onSubscribe(Disposable disposable) {
        LogUtils.logDebug(TAG, "onSubscribe");
        attach(disposable);
    }

    @Override
    public void onNext(T t) {
        LogUtils.logDebug(TAG, "onNext");
        if (disposableManager != null) {
            disposableManager.removeDisposable(disposable);
        }
        try {
            if(callback != null){
                // The PageInfo is empty: every field is null or zero.
                callback.onSuccess(t, new ResultCallback.PageInfo());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        handleError(e);
    }

    @Override
    public void onComplete() {
        LogUtils.logDebug(TAG, "onComplete");
        removeFromManager();
    }
}
