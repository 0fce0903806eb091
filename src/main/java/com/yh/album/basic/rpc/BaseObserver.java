/*
 * Shared plumbing for the Rx observers. It calls the callback's onStart on subscribe and registers
 * the Disposable with an optional DisposableManager. On error it turns the Throwable into a
 * failure code and message for the callback. Subclasses set disposableManager and call attach from
 * onSubscribe. Callers set the callback through setCallback before subscribing.
 */
package com.yh.album.basic.rpc;

import android.accounts.NetworkErrorException;

import com.tangdou.datasdk.model.BaseModel;
import com.yh.album.R;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.utils.AndroidUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import io.reactivex.disposables.Disposable;

public abstract class BaseObserver<T> {

    protected static final String TAG = RawObserver.class.getSimpleName();
    protected Disposable disposable;
    protected DisposableManager disposableManager;
    protected ResultCallbackAdapter<T> callback;

    /**
     * onStart runs before the Disposable is stored and registered. An exception it throws is
     * printed and swallowed, so subscription still goes ahead.
     */
    public void attach(Disposable disposable) {
        try{
            if(callback != null){
                callback.onStart();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // The Disposable is kept so that later removals from the manager refer to the same object.
        this.disposable = disposable;
        addToManager();
    }

    private void addToManager(){
        if (disposableManager != null) {
            disposableManager.addDisposable(disposable);
        }
    }

    /**
     * The Disposable is deregistered first, then the callback gets onFailure. Any exception from
     * building the message or from the callback is swallowed.
     */
    public void handleError(Throwable e) {
        if (disposableManager != null) {
            disposableManager.removeDisposable(disposable);
        }

        BaseModel<T> model = new BaseModel<T>();

        try{

            // Connection, timeout, network and unknown-host failures become code -2 with the
            // generic CommonException text.
            if (e instanceof ConnectException
                    || e instanceof TimeoutException
                    || e instanceof NetworkErrorException
                    || e instanceof UnknownHostException) {
                model.setCode(-2);
                model.setMsg(GlobalApplication.getAppResources().getString(R.string.CommonException));
                if( callback != null){
                    callback.onFailure(model.getMsg(), model.getCode());
                }
            } else {
                // Every other Throwable becomes code -3, with the message taken from
                // AndroidUtils.getErrorMessage.
                model.setCode(-3);
                model.setMsg(AndroidUtils.getErrorMessage(GlobalApplication.getAppContext(),e));

                if( callback != null){
                    callback.onFailure(model.getMsg(), model.getCode());
                }
            }
        }catch (Exception e1){
            e1.printStackTrace();
        }
    }


    public void removeFromManager(){
        if (disposableManager != null) {
            disposableManager.removeDisposable(disposable);
        }
    }


    public void setCallback(ResultCallbackAdapter<T> callback) {
        this.callback = callback;
    }


}
