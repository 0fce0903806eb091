package com.lansosdk.box;

import android.content.Context;

/** Audio timeline: a main track and sub tracks mixed and encoded to the AudioFilter path. */
public class AudioPad {

    public AudioPad(Context context) {
        throw new UnsupportedOperationException();
    }

    public AudioSource addMainAudio(float seconds) {
        throw new UnsupportedOperationException();
    }

    public AudioSource addMainAudio(String path, long startUs, long durationUs) {
        throw new UnsupportedOperationException();
    }

    public SubAudioSource addSubAudio(String path) {
        throw new UnsupportedOperationException();
    }

    public SubAudioSource addSubAudio(String path, long startInMainUs, long cutStartUs, long cutEndUs) {
        throw new UnsupportedOperationException();
    }

    public void setAudioPadThreadProgressListener(onAudioPadThreadProgressListener listener) {
        throw new UnsupportedOperationException();
    }

    public void setAudioFilter(AudioFilter filter) {
        throw new UnsupportedOperationException();
    }

    public boolean prepare() {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void joinSampleEnd() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
