package com.lansosdk.box;

/** Feeds an AudioLine's queued frames to its encoder. */
public class AudioWriterThread extends Thread {

    public AudioWriterThread(AudioLine line) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
