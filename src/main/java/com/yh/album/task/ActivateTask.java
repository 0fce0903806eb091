package com.yh.album.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.yh.album.basic.rpc.AccountApi;
import com.yh.album.basic.utils.AccountUtils;
import com.yh.album.models.ActivateModel;

/**
 * Loads the activate model on a worker thread and posts it to the handler as message 4097 on the
 * UI thread.
 */
public class ActivateTask extends AsyncTask<String, Void, ActivateModel> {

    private Context context;
    private Handler handler;

    Exception lastException = null;

    public ActivateTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected ActivateModel doInBackground(String... params) {
        return requestActivate(params);
    }

    @Override
    protected void onPostExecute(ActivateModel activateModel) {
        deliverResult(activateModel);
    }

    protected ActivateModel requestActivate(String... params) {
        try {
            // "2" when not logged in, "0" when the account sign is "1", "1" for any other
            // non-empty sign; an empty sign while logged in keeps "2".
            String status = "2";
            if (AccountUtils.isLoggedIn()) {
                String sign_in = AccountUtils.getAccountSign();
                if (!TextUtils.isEmpty(sign_in)) {
                    status = sign_in.equals("1") ? "0" : "1";
                }
            }
            // Callers must pass the birth value as the first parameter, or this throws and the
            // task delivers a null result.
            String birth = params[0];

            return AccountApi.getInstance(context).fetchActivateModel(status, birth);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is kept here; deliverResult then sends a null result.
            lastException = e;
        }
        return null;
    }

    protected void deliverResult(ActivateModel result) {
        super.onPostExecute(result);
        // A failed request reaches the handler as a null result.
        if (handler != null) {
            Message message = Message.obtain();
            message.obj = result;
            message.what = 4097;
            handler.sendMessage(message);
        }
    }
}
