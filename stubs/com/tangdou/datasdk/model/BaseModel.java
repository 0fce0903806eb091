// Stand-in for the app's backend client library: the response envelope of every BasicService call.
package com.tangdou.datasdk.model;

public class BaseModel<T> {

    private int code;
    private String msg;
    private T datas;
    private int pagesize;
    private String endid;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getDatas() {
        return datas;
    }

    public String getEndid() {
        return endid;
    }

    public int getPagesize() {
        return pagesize;
    }
}
