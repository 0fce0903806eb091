package com.yh.album.app;

/**
 * Receives a typed result and a separate end signal.
 */
public interface Callback<T extends Tag> {
    void onResult(T t);
    void onFinish();
}
