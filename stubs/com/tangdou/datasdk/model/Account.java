// Stand-in for the app's backend client library: the signed-in user, stored as JSON.
package com.tangdou.datasdk.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class Account {

    public String id;
    public String sign;
    public String mobile;
    public String token;
    public String type;
    public String expireTime;
    public String openid;
    public String name;
    public String avatar;
    public String unionid;

    // null when the text is not an account
    public static Account fromJson(String json) {
        try {
            return new Gson().fromJson(json, Account.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJsonString(Account account) {
        return new Gson().toJson(account);
    }
}
