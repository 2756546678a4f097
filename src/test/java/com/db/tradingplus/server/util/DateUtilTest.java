/*
 * Checks DateUtil's weekend test, its day counting between local midnights, comparisons by
 * calendar day, rounding of millisecond values and formatting. The at() helper builds
 * minute-precise dates in a chosen zone.
 */
package com.db.tradingplus.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {
    private static Date at(TimeZone zone, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(zone);
        // clear zeroes the seconds and milliseconds that getInstance would otherwise take from the
        // current time.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void weekendsAreJudgedInGmt() {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        // Days 2 and 3 of this month are a Saturday and Sunday; the first GMT instant of day 4 is
        // already Monday.
        assertTrue(DateUtil.isWeekend(at(gmt, 2, 0, 0)));
        assertTrue(DateUtil.isWeekend(at(gmt, 3, 23, 59)));
        assertFalse(DateUtil.isWeekend(at(gmt, 4, 0, 0)));
    }

    @Test
    public void daysAreCountedBetweenLocalMidnights() throws Exception {
        // Day counting uses the JVM's default zone, so the dates are built in it.
        TimeZone local = TimeZone.getDefault();
        Date lateOn5th = at(local, 5, 23, 30);
        Date earlyOn5th = at(local, 5, 0, 10);
        Date earlyOn6th = at(local, 6, 0, 30);
        // 23:30 and 00:30 the next day are an hour apart but one day apart; two times on the same
        // day give 0, and the later date comes first.
        assertEquals(1, DateUtil.getDaysBetween(earlyOn6th, lateOn5th));
        assertEquals(0, DateUtil.getDaysBetween(earlyOn5th, lateOn5th));
        assertTrue(DateUtil.isBefore(lateOn5th, earlyOn6th));
        assertTrue(DateUtil.isAfter(earlyOn6th, lateOn5th));
        assertTrue(DateUtil.isEqual(earlyOn5th, lateOn5th));
        // Dates given as ddMMMyyyy text; 29 days span the leap-year February.
        assertEquals(29, DateUtil.getDaysBetween("01Mar2024", "01Feb2024"));
        assertEquals(4, DateUtil.getDaysBetween("05Sep2024", "01Sep2024"));

        // Whole days are dropped: DAY_IN_MS plus one hour gives 3600000.
        assertEquals(3600000L, DateUtil.roundToToday(DateUtil.DAY_IN_MS + 3600000L).getTime());
        assertEquals("2024-03-05", DateUtil.formatDate("05-Mar-2024", "yyyy-MM-dd"));
        Calendar september = Calendar.getInstance();
        september.clear();
        september.set(2024, Calendar.SEPTEMBER, 5);
        assertEquals("05-Sep-2024", DateUtil.formatDate(september.getTime()));
        Date today = DateUtil.getTodaysDate();
        // Today's date is local midnight.
        assertEquals("00:00:00.000", DateUtil.formatDate(today, "HH:mm:ss.SSS"));
        assertTrue(DateUtil.isEqual(today, new Date()));
    }
}
