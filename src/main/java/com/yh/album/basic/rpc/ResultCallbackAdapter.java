package com.yh.album.basic.rpc;

/**
 * onSuccess and onFailure stay abstract. Only onStart has a default that does nothing.
 */
public abstract class ResultCallbackAdapter<T> implements ResultCallback<T> {

    // called when the observer subscribes, before any result arrives
    public void onStart() throws Exception {}

}
