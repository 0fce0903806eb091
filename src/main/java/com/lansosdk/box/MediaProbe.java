package com.lansosdk.box;

/** Probes a media file and gives the next frame time of its video. */
public class MediaProbe {
    public BoxMediaInfo info;

    public MediaProbe(String path) {
        throw new UnsupportedOperationException();
    }

    public boolean prepare() {
        throw new UnsupportedOperationException();
    }

    public long nextTimestampUs() {
        throw new UnsupportedOperationException();
    }
}
