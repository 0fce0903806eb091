package com.yh.album.app;

/**
 * Marker interface of the views a Presenter is attached to.
 */
public interface MvpView {
}
