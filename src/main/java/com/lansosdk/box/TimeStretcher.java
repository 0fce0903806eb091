package com.lansosdk.box;

/** Speed map of a layer and speed-scaled clock; times in nanoseconds. */
public class TimeStretcher {

    public TimeStretcher() {
        throw new UnsupportedOperationException();
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    public void setSpeed(float speed) {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }

    public long adjustTimestamp(long timeNs) {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public long adjustTime(long timeNs) {
        throw new UnsupportedOperationException();
    }

    public void addStretch(float speed, long startUs, long endUs) {
        throw new UnsupportedOperationException();
    }

    public long mapTime(long timeNs) {
        throw new UnsupportedOperationException();
    }
}
