package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SDK's time rules: speed ranges and speed changes (TimeStretcher), one draw per frame time (FrameClock). */
public class TimelineTest {

    private static final long MS = 1_000_000L; // one millisecond in ns

    @Test
    public void stretchRangesPlayAtTheirSpeedAndTheRestAtTheSetSpeed() {
        TimeStretcher map = new TimeStretcher();
        // The range's second value is its end: 1 s to 2 s of the source plays at double speed.
        TimeRange range = new TimeRange(1_000_000L, 2_000_000L, 2.0f);
        // Range bounds are in µs while mapTime works in ns. 1 000 000 µs here is the 1000 ms
        // below.
        map.addStretch(range.timeRate, range.startUs, range.endUs);

        assertEquals(500 * MS, map.mapTime(500 * MS));
        assertEquals(1250 * MS, map.mapTime(1500 * MS));
        // 3000 ms maps to 1000 + 1000 / 2 + 1000 = 2500 ms. Likewise 1500 ms maps to 1000 + 500 /
        // 2 = 1250 ms.
        assertEquals(2500 * MS, map.mapTime(3000 * MS));
        // An earlier source time (a seek or a loop) maps again from the start.
        assertEquals(1000 * MS, map.mapTime(1000 * MS));
    }

    @Test
    public void clockScalesElapsedTimeByTheCurrentSpeedAndDropsEarlierTimes() {
        TimeStretcher clock = new TimeStretcher();
        clock.reset();
        assertEquals(1000 * MS, clock.adjustTimestamp(1000 * MS));
        clock.setSpeed(2.0f);
        // 1000 ms elapsed at speed 2 counts as 500, so 1000 + 500 = 1500 ms.
        assertEquals(1500 * MS, clock.adjustTimestamp(2000 * MS));
        // A time earlier than the last one gives -1.
        assertEquals(-1, clock.adjustTimestamp(1900 * MS));

        clock.reset();
        // reset restarts the count from 0 but keeps speed 2: 1000 / 2 = 500 ms.
        assertEquals(500 * MS, clock.adjustTimestamp(1000 * MS));
    }

    @Test
    public void frameClockPassesEachNewFrameTimeOnce() {
        FrameClock clock = new FrameClock("test");
        // A negative time never passes. Only times later than the last drawn one do.
        assertFalse(clock.shouldDrawFrame(-1));
        assertTrue(clock.shouldDrawFrame(0));
        assertFalse(clock.shouldDrawFrame(0));
        assertTrue(clock.shouldDrawFrame(40_000));
        assertFalse(clock.shouldDrawFrame(20_000));
        assertTrue(clock.shouldDrawFrame(80_000));
    }
}
