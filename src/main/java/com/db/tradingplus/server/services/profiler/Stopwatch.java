package com.db.tradingplus.server.services.profiler;

import java.util.Comparator;

/**
 * This class stores some basic statistics for a specific stopwatch, like minimum and maximum event length,
 * mean and such things.
 */
class Stopwatch {
    private String area;
    private String name;
    private long eventCount = 0;
    /**
     * min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, so the first event sets both.
     */
    private long minMillis = Long.MAX_VALUE;
    private long maxMillis = Long.MIN_VALUE;
    private long totalMillis = 0;
    private long lastEventMillis = 0;

    /**
     * Compares by area and average event length.
     */
    public static final Comparator COMPARE_BY_AREA_AND_AVERAGE_TIME = new Comparator() {
        public int compare(Object o1, Object o2) {
            Stopwatch sw1 = (Stopwatch) o1;
            Stopwatch sw2 = (Stopwatch) o2;
            int i = sw1.getArea().compareTo(sw2.getArea());
            if (i != 0) return i;
            // Inside an area, sorting puts the lowest average first.
            return new Long(sw1.getAverageMillis()).compareTo(new Long(sw2.getAverageMillis()));
        }
    };

    /**
     * Compares by total event length.
     */
    public static final Comparator COMPARE_BY_TOTAL_TIME = new Comparator() {
        public int compare(Object o1, Object o2) {
            Stopwatch sw1 = (Stopwatch) o1;
            Stopwatch sw2 = (Stopwatch) o2;
            return new Long(sw1.getTotalMillis()).compareTo(new Long(sw2.getTotalMillis()));
        }
    };

    /**
     * Compares by average event length.
     */
    public static final Comparator COMPARE_BY_AVERAGE_TIME = new Comparator() {
        public int compare(Object o1, Object o2) {
            Stopwatch sw1 = (Stopwatch) o1;
            Stopwatch sw2 = (Stopwatch) o2;
            return new Long(sw1.getAverageMillis()).compareTo(new Long(sw2.getAverageMillis()));
        }
    };

    public Stopwatch(String area, String name) {
        this.area = area;
        this.name = name;
    }

    public boolean equals(Object o) {
        // Two stopwatches are equal when their area and name are equal, with null matching only
        // null; the recorded counts do not matter.
        if (!(o instanceof Stopwatch)) return false;
        Stopwatch that = (Stopwatch) o;
        return !((this.area == null && that.area != null) || (this.area != null && !this.area.equals(that.area)))
                && !((this.name == null && that.name != null) || (this.name != null && !this.name.equals(that.name)));
    }

    public int hashCode() {
        // Summing the two hashes keeps hashCode consistent with equals, and swapping area and name
        // gives the same hash.
        return (this.area == null ? 0 : this.area.hashCode()) + (this.name == null ? 0 : this.name.hashCode());
    }

    /**
     * Adds an event time to the sample data.
     * @param eventTimeInMilliseconds - The event duration in milliseconds.
     */
    public synchronized void addEvent(long eventTimeInMilliseconds) {
        eventCount++;
        minMillis = Math.min(eventTimeInMilliseconds, minMillis);
        maxMillis = Math.max(eventTimeInMilliseconds, maxMillis);
        lastEventMillis = eventTimeInMilliseconds;
        totalMillis += eventTimeInMilliseconds;
    }

    /**
     * Returns the name of this stopwatch.
     */
    public synchronized String getName() {
        return name;
    }

    /**
     * Returns the area for this stopwatch.
     */
    public synchronized String getArea() {
        return area;
    }

    /**
     * Returns the number of events captured.
     */
    public synchronized long getCount() {
        return eventCount;
    }

    /**
     * Returns the maximum duration of one of the events.
     */
    public synchronized long getMaxMillis() {
        return maxMillis;
    }

    /**
     * Returns the minimum duration of one of the events.
     */
    public synchronized long getMinMillis() {
        return minMillis;
    }

    /**
     * Returns the last event time.
     */
    public synchronized long getLastEventMillis() {
        return lastEventMillis;
    }

    /**
     * Returns the total duration of all events by now.
     */
    public synchronized long getTotalMillis() {
        return totalMillis;
    }

    /**
     * Returns the total duration of all events divided by the number of events by now.
     */
    public synchronized long getAverageMillis() {
        // With eventCount at 0 this throws ArithmeticException; a stopwatch is created only when
        // an event is added, so it normally has at least one. The division truncates, so 7 ms over
        // 2 events gives 3.
        return totalMillis / eventCount;
    }
}
