package com.lansosdk.box;

/** Encodes a PCM file to AAC. */
public class AudioTranscoder {

    public AudioTranscoder() {
        throw new UnsupportedOperationException();
    }

    public boolean transcode(String pcmPath, String dstPath, int sampleRate, int bitrate) {
        throw new UnsupportedOperationException();
    }
}
