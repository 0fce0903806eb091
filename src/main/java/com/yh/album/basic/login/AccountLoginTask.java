package com.yh.album.basic.login;

import android.content.Context;
import android.os.AsyncTask;

import com.tangdou.datasdk.model.Account;

/**
 * Signs a third-party account in to the server and saves it.
 */
public class AccountLoginTask extends AsyncTask<Account, Void, Account> {

    public AccountLoginTask(Context context, LoginCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Account doInBackground(Account... accounts) {
        throw new UnsupportedOperationException();
    }
}
