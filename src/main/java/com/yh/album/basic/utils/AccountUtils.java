/*
 * Persists the signed-in Account as a JSON string in the private "account" SharedPreferences and
 * reads it back. getAccount reloads from preferences on every call, so isLoggedIn, getAccountId
 * and getAccountSign follow what was last saved. When no account is stored they give false, "" and
 * "0".
 */
package com.yh.album.basic.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tangdou.datasdk.model.Account;
import com.yh.album.app.GlobalApplication;

public class AccountUtils {

    private static final String TAG = AccountUtils.class.getSimpleName();


    public static String getAccountId() {
        return isLoggedIn() ? getAccount().id : "";
    }

    public static String getAccountSign() {
        return isLoggedIn() ? getAccount().sign : "0";
    }

    /**
     * Holds the last parsed account; it is reset to null only when the stored string is missing or
     * empty.
     */
    private static Account cachedAccount;

    public static Account getAccount() {
        loadAccount();
        return cachedAccount;
    }

    public static boolean isLoggedIn() {
        return getAccount() != null;
    }

    //deserialize cached account
    public static void loadAccount() {
        SharedPreferences preferences = GlobalApplication.getAppContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        String base64Account = preferences.getString("base64_account", "");
        if (TextUtils.isEmpty(base64Account)) {
            cachedAccount = null;
            return;
        }
        Account account = Account.fromJson(base64Account);
        // If parsing returns null, the previous cachedAccount is left in place rather than
        // cleared.
        if (account != null) {
            cachedAccount = account;
        }
    }

    //cache account
    public static void saveAccount(Account account) {
    	Log.v(TAG, "saveAccount");
        if (account == null) {
            clearAccount();
        } else {
            try {
                SharedPreferences.Editor editor = GlobalApplication.getAppContext().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                editor.putString("base64_account", Account.toJsonString(account));
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a following getAccount already sees the new value.
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
  
    
    public static void clearAccount() {
    	Log.v(TAG, "clearAccount");
        SharedPreferences.Editor editor = GlobalApplication.getAppContext().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }
}
