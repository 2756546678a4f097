/*
 * Checks Throttle built from a limit and a period in milliseconds: it closes once events within
 * the period exceed the limit and opens again after the period passes.
 */
package com.db.tradingplus.server.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThrottleTest {
    @Test
    public void closesOnTooManyEventsInThePeriodAndReopensAfterIt() throws Exception {
        Throttle throttle = new Throttle(2, 200);
        throttle.event();
        throttle.event();
        assertFalse(throttle.isClosed());
        // The third event goes over the limit of 2, closing it.
        throttle.event();
        assertTrue(throttle.isClosed());
        throttle.event();
        throttle.event();

        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s instead of one fixed sleep, so the check does not hang on exact
        // timing.
        while (throttle.isClosed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(throttle.isClosed());
        // After reopening the count starts over, so two events keep it open.
        throttle.event();
        throttle.event();
        assertFalse(throttle.isClosed());
    }

    @Test
    public void eventsSpreadBeyondThePeriodKeepItOpen() throws Exception {
        Throttle throttle = new Throttle(1, 20);
        throttle.event();
        // The 30 ms pause outlasts the 20 ms period, so the second event does not go over the
        // limit of 1.
        Thread.sleep(30);
        throttle.event();
        assertFalse(throttle.isClosed());
    }
}
