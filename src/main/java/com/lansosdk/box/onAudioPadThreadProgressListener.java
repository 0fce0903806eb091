/*
 * Callback giving an AudioPad's thread progress as its current time in us.
 */
package com.lansosdk.box;

public interface onAudioPadThreadProgressListener {
    void onProgress(AudioPad v, long currentTimeUs);
}
