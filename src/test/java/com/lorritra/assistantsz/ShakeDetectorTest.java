package com.lorritra.assistantsz;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShakeDetectorTest {

    private static final long MS = 1_000_000L;

    @Test
    public void firesOnRisingEdgeOnlyAndAtMostEvery250Milliseconds() {
        ShakeDetector detector = new ShakeDetector();
        List<Long> shakes = new ArrayList<>();
        detector.setOnShakeListener((timestamp, jerk, lastJerk) -> shakes.add(timestamp / MS));
        long t = 0;
        for (int i = 0; i < 60; i++) {
            detector.addSample(t += 20 * MS, 0f, 0f, 9.81f);
        }
        // A jolt held for 300 ms fires once, where its sum crosses the threshold.
        long first = t / MS + 20;
        for (int i = 0; i < 15; i++) {
            detector.addSample(t += 20 * MS, 0f, 0f, 30f);
        }
        for (int i = 0; i < 60; i++) {
            detector.addSample(t += 20 * MS, 0f, 0f, 9.81f);
        }
        detector.addSample(t += 20 * MS, 0f, 0f, 30f);
        long second = t / MS;
        // A fall and a new rise within 250 ms of the last shake fire nothing.
        detector.addSample(t += 20 * MS, 0f, 0f, -40f);
        for (int i = 0; i < 4; i++) {
            detector.addSample(t += 20 * MS, 0f, 0f, 30f);
        }
        assertEquals(Arrays.asList(first, second), shakes);
    }
}
