/*
 * Holds a start and an end in microseconds, with either a speed (timeRate, default 1) or a loop
 * count (default 0). The type of the third constructor argument, float or int, picks which one is
 * set.
 */
package com.lansosdk.box;

/** A time range in microseconds with a speed or loop count. */
public class TimeRange {
    public long startUs;
    public long endUs;
    public float timeRate = 1.0f;
    public int loopCnt;
    public boolean enabled = true;

    public TimeRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    public TimeRange(long startUs, long endUs, float timeRate) {
        this(startUs, endUs);
        this.timeRate = timeRate;
    }

    public TimeRange(long startUs, long endUs, int loopCnt) {
        this(startUs, endUs);
        this.loopCnt = loopCnt;
    }
}
