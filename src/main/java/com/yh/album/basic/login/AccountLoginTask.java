package com.yh.album.basic.login;

import android.content.Context;
import android.os.AsyncTask;

import com.tangdou.datasdk.model.Account;
import com.yh.album.basic.rpc.AccountApi;

/**
 * Signs a third-party account (type, openid, name, avatar, unionid) in to the server; the
 * server's account, or null on failure, goes to the callback.
 */
public class AccountLoginTask extends AsyncTask<Account, Void, Account> {

    private Context context;
    private LoginPlatform.LoginCallback callback;

    public AccountLoginTask(Context context, LoginPlatform.LoginCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Account doInBackground(Account... accounts) {
        // Only the first account is used. With none, this throws outside the try.
        Account account = accounts[0];
        try {
            return AccountApi.getInstance(context).fetchAccount(account.type, "login", account.openid,
                    account.name, "", account.avatar, "", account.unionid);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes null, the same result as fetchAccount returning null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Account result) {
        // Runs on the main thread; null means the sign-in failed.
        callback.onLoginResult(result);
    }
}
