/*
 * Response envelope with code, msg and pagesize that ActivateModel and PhoneModel extend and Gson
 * fills.
 */
package com.yh.album.models;

import com.google.gson.Gson;

import java.io.Serializable;

public class BaseModel implements Serializable {
    public String code;
    public String msg;
    public int pagesize;

    public static BaseModel fromJson(String jsonString) {
        return new Gson().fromJson(jsonString, BaseModel.class);
    }

}
