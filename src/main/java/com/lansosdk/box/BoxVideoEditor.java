package com.lansosdk.box;

/** Stream-copy muxing and audio joining. */
public class BoxVideoEditor {

    public BoxVideoEditor() {
        throw new UnsupportedOperationException();
    }

    public int executeVideoEditor(String[] args) {
        throw new UnsupportedOperationException();
    }

    public int concatAudio(String[] inputs, String dstPath) {
        throw new UnsupportedOperationException();
    }
}
