package com.yh.album.app;

/**
 * Presenter of an MVP screen: given its view when the screen is created, told when it goes away.
 */
public interface Presenter<V extends MvpView> {
    void attachView(V view);
    /**
     * Ends what attachView began; the view is not to be used after this call.
     */
    void detachView();
}
