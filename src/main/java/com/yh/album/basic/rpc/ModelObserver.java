/*
 * Rx observer for responses wrapped in BaseModel. It maps the model's code to the callback. 0
 * calls onSuccess with the data and paging info, and 1 calls onFailure with the server message. 2
 * only shows a toast, and anything else or a null model gives a generic failure with code -1.
 * Subscription and error handling come from BaseObserver.
 */
package com.yh.album.basic.rpc;

import com.tangdou.datasdk.model.BaseModel;
import com.yh.album.R;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.utils.LogUtils;
import com.yh.album.basic.utils.ToastUtil;

import io.reactivex.disposables.Disposable;

public abstract class ModelObserver<T> extends BaseObserver implements ModelResultObserver {

    @Override
    public void onNext(Object o) {
        // Unchecked cast: every item must be a BaseModel, or a ClassCastException is thrown here.
        BaseModel<T> model = (BaseModel<T>)o;
        handleModel(model);
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        LogUtils.logDebug(TAG, "onSubscribe");
        attach(disposable);
    }

    public ModelObserver(DisposableManager disposableManager){
        this.disposableManager = disposableManager;
    }

    /**
     * The Disposable is deregistered as soon as a model arrives, because one model is treated as
     * the whole result. Each callback call is wrapped so that its exceptions are only printed.
     */
    public void handleModel(BaseModel<T> model){
        LogUtils.logDebug(TAG, "onNext");
        if (disposableManager != null) {
            disposableManager.removeDisposable(disposable);
        }

        // A null model is reported as code -1 with the OthersException text.
        if (model == null) {
            model = new BaseModel<T>();
            model.setCode(-1);
            model.setMsg(GlobalApplication.getAppResources().getString(R.string.OthersException));
            try{
                if(callback != null){
                    callback.onFailure(model.getMsg(), model.getCode());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }

        if (model.getCode() == 0) {//业务成功
            try{
                if(callback != null){
                    ResultCallback.PageInfo pageInfo = new ResultCallback.PageInfo();
                    pageInfo.setEndId(model.getEndid());
                    pageInfo.setMsg(model.getMsg());
                    pageInfo.setPageSize(model.getPagesize());
                    callback.onSuccess(model.getDatas(), pageInfo);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (model.getCode() == 1) {
            try{
                if(callback != null){
                    callback.onFailure(model.getMsg(), model.getCode());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (model.getCode() == 2) {
            try{
                ToastUtil.getInstance().showToastSafe(GlobalApplication.getAppContext(), model.getMsg());
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            try{
                model.setCode(-1);
                model.setMsg(GlobalApplication.getAppResources().getString(R.string.OthersException));
                if(callback != null){
                    callback.onFailure(model.getMsg(), model.getCode());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.logDebug(TAG, "onError:"+e.getMessage());
        handleError(e);
    }

    @Override
    public void onComplete() {
        LogUtils.logDebug(TAG, "onComplete");
        removeFromManager();
    }
}
