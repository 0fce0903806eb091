/*
 * Runs SDK request observables that emit BaseModel results. execute passes each request through a
 * transformer that subscribes on the io scheduler and observes on the Android main thread. It then
 * subscribes a ModelObserver that holds the given DisposableManager and callback. getBasicService
 * builds the service from ApiClient for the account base URL on every call.
 */
package com.yh.album.basic.rpc;

import com.tangdou.datasdk.app.ApiClient;
import com.tangdou.datasdk.model.BaseModel;
import com.tangdou.datasdk.service.BasicService;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class BasicRpc {
    
    private static BasicRpc instance;
    
    public static BasicService getBasicService() {
        return ApiClient.getInstance(AccountApi.getBaseUrl()).getBasicService();
    }

    // applies the subscribe and observe schedulers to the request stream
    private static ObservableTransformer getSchedulerTransformer() {
        return new ObservableTransformer() {

            @Override
            public ObservableSource apply(Observable observable) {
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };

    }
    
    public static BasicRpc getInstance() {
        if (instance == null) {
            instance = new BasicRpc();
        }
        return instance;
    }

    public <T> void execute(DisposableManager disposableManager, Observable<BaseModel<T>> observable, ResultCallbackAdapter<T> callback) {
        ModelObserver<T> modelObserver = new ModelObserver<T>(disposableManager) {
        };
        // The callback is attached before subscribe, since the observer may receive results as
        // soon as the subscription starts.
        modelObserver.setCallback(callback);
        observable.compose(getSchedulerTransformer()).subscribe(modelObserver);
    }
    
  
}
