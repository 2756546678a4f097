/*
 * Checks three metrics: SimpleMetric over raw values, LoadMetric averaged over how long each value
 * held, and PeriodMetric taking one sample from each finished period.
 */
package com.db.tradingplus.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetricsTest {
    @Test
    public void simpleMetricKeepsMinimumMaximumAndAverage() {
        SimpleMetric metric = new SimpleMetric();
        metric.update(4);
        metric.update(2);
        metric.update(9);
        assertEquals(9, metric.getCurrent());
        assertEquals(3, metric.getCount());
        // Average (4 + 2 + 9) / 3 = 5, shown to two decimals.
        assertEquals("min: 2, max: 9, avg: 5.00", metric.format());

        // reset clears min and max, so 7 then stands alone.
        metric.reset();
        metric.update(7);
        assertEquals("min: 7, max: 7, avg: 7.00", metric.format());
    }

    @Test
    public void loadMetricWeighsEachValueByHowLongItHeld() throws Exception {
        LoadMetric load = new LoadMetric();
        load.update(8);
        Thread.sleep(30);
        // A single value held the whole time averages to itself.
        assertEquals(8.0, load.getAverage(), 0);
        load.update(0);
        Thread.sleep(30);
        double average = load.getAverage();
        // 8 then 0, each held about 30 ms, gives an average strictly between them; the exact value
        // depends on timing.
        assertTrue(String.valueOf(average), average > 0 && average < 8);
        assertEquals(0, load.getMinimum());
    }

    @Test
    public void periodMetricSamplesTheSizeOfEachFinishedPeriod() throws Exception {
        PeriodMetric period = new PeriodMetric(1);
        period.update(3);
        period.update(-2);
        // No sample exists until the period ends.
        assertEquals(0, period.getCount());
        Thread.sleep(1100);
        // The updates 3 and -2 yield one sample of 5 once the period ends.
        assertEquals("min: 5, max: 5, avg: 5.00", period.format());
        assertEquals(1, period.getCount());
    }
}
