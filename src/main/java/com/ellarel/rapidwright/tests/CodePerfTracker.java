package com.ellarel.rapidwright.tests;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times named segments of work and prints how long each took. Thread-safe:
 * segments may overlap and run on different threads.
 */
public class CodePerfTracker {

    private final String name;

    private final Map<String, Start> starts = new ConcurrentHashMap<>();

    private record Start(long nanos, boolean report) {
    }

    /**
     * Creates a tracker.
     * @param name The name printed before each segment
     */
    public CodePerfTracker(String name) {
        this.name = name;
    }

    /**
     * Starts timing a segment.
     * @param segment The segment name
     * @param report True to print the segment's time when it stops
     */
    public void start(String segment, boolean report) {
        // Only one start is kept per name; starting a running segment again replaces its start
        // time.
        starts.put(segment, new Start(System.nanoTime(), report));
    }

    /**
     * Stops timing a segment and prints its time if its start asked for it.
     * @param segment The segment name
     */
    public void stop(String segment) {
        // The clock is read before the map lookup so the lookup is not timed.
        long now = System.nanoTime();
        Start s = starts.remove(segment);
        // Stopping an unknown or already stopped segment prints nothing.
        if (s != null && s.report()) {
            // Example: 1,500,000 ns gives 1.500 ms.
            double ms = (now - s.nanos()) / 1_000_000.0;
            // Locale.ROOT keeps a dot as the decimal separator.
            System.out.println(String.format(Locale.ROOT, "%s: %s %.3f ms", name, segment, ms));
        }
    }
}
