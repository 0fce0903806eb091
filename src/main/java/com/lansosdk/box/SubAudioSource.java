package com.lansosdk.box;

/** An extra audio track of an AudioPad. */
public class SubAudioSource extends AudioSource {

    @Override
    void produceSamples() {
        throw new UnsupportedOperationException();
    }
}
