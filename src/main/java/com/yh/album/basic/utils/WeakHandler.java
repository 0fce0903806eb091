/*
 * Abstract Handler that keeps its owner only through a WeakReference; get returns null after the
 * owner is collected, so subclasses must check it.
 */
package com.yh.album.basic.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> reference;

    public WeakHandler(T owner) {
        reference = new WeakReference<T>(owner);
    }

    public T get() {
        return reference.get();
    }

}
