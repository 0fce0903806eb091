/*
 * Callback told with the AudioLine once that line has started.
 */
package com.lansosdk.box;

public interface onAudioLineStartedListener {
    void onStarted(AudioLine v);
}
