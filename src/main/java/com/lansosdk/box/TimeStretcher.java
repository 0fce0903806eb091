package com.lansosdk.box;

import java.util.ArrayList;

/**
 * Speed map of a layer and speed-scaled clock; times in nanoseconds. Input time is played at the
 * set speed, or at a range's own speed inside a range added with addStretch: at speed 2 one
 * second of input becomes half a second of output. The mapping runs on from the last time given,
 * so a new speed applies from then on.
 */
public class TimeStretcher {

    private final ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
    private float speed = 1.0f;
    /**
     * Input and output time reached by the last call; the output is a double, so rounding doesn't
     * build up over calls.
     */
    private long lastInNs;
    private double lastOutNs;

    public TimeStretcher() {
    }

    /** Starts the clock again at 0; speed and ranges stay. */
    public void reset() {
        synchronized (this) {
            lastInNs = 0;
            lastOutNs = 0;
        }
    }

    public void setSpeed(float speed) {
        synchronized (this) {
            this.speed = speed;
        }
    }

    public void release() {
        synchronized (this) {
            ranges.clear();
            reset();
        }
    }

    /** Output time of a clock time; -1 (drop the frame) if it is earlier than the last one. */
    public long adjustTimestamp(long timeNs) {
        synchronized (this) {
            if (timeNs < lastInNs) {
                // lastInNs stays as it was, so later calls still map on from there; an equal time
                // passes.
                return -1;
            }
            return advance(timeNs);
        }
    }

    /** Plays input from startUs to endUs (µs) at that speed. */
    public void addStretch(float speed, long startUs, long endUs) {
        synchronized (this) {
            int i = 0;
            while (i < ranges.size() && ranges.get(i).startUs < startUs) {
                i++;
            }
            // Kept sorted by start for advance; a range with an equal start goes before those
            // already there.
            ranges.add(i, new TimeRange(startUs, endUs, speed));
        }
    }

    /** Output time of a source time; a source time earlier than the last one maps again from 0. */
    public long mapTime(long timeNs) {
        synchronized (this) {
            if (timeNs < lastInNs) {
                // Going back maps the whole span again from 0 with the current speed and ranges.
                reset();
            }
            return advance(timeNs);
        }
    }

    private long advance(long timeNs) {
        long pos = lastInNs;
        double out = lastOutNs;
        for (TimeRange range : ranges) {
            // Ranges are in µs, times here in ns.
            long start = range.startUs * 1000;
            long end = Math.min(range.endUs * 1000, timeNs);
            // Ranges are sorted, so none after this one starts before timeNs either.
            if (start >= timeNs) {
                break;
            }
            if (end <= pos) {
                continue;
            }
            // The gap before the range goes at the set speed.
            if (start > pos) {
                out += (start - pos) / speed;
                pos = start;
            }
            out += (end - pos) / range.timeRate;
            pos = end;
        }
        // Speed 1, one range 1 s–2 s at speed 2, from 0 to 3 s: 1 + 0.5 + 1 = 2.5 s of output.
        out += (timeNs - pos) / speed;
        lastInNs = timeNs;
        lastOutNs = out;
        // Cut to whole nanoseconds.
        return (long) out;
    }
}
