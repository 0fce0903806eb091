package com.yh.album.push;

/**
 * Told when a push notification is opened or dismissed, so the screen can refresh.
 */
public interface PushClickHandler {

    /**
     * Takes no arguments, so the handler looks up whatever it refreshes itself.
     */
    void onPushClickOrDismiss();
}
