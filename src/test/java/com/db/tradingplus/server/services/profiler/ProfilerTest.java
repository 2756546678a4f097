/*
 * Exercises the shared Profiler: timing events under named areas, building compact and full
 * reports, per-thread profiling, a bounded history of stored profilers, and logging the report on
 * stop. Setup takes the single instance and resets it, so each test starts with no events. History
 * is not cleared by reset, as the history test itself checks. Expected compact rows are rebuilt
 * with the same format string the report uses.
 */
package com.db.tradingplus.server.services.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.logging.Log4JLogFactory;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class ProfilerTest {
    private Profiler profiler;

    @Before
    public void lookUpProfiler() {
        // Set before the first lookup, since the registry that also hands out the profiler is read
        // from this file; the first test checks both routes give one object.
        System.setProperty("server.registry.file", "offline-registry.xml");
        profiler = Profiler.getInstance();
        // The instance lives for the whole run, so events timed by earlier tests must be cleared
        // here.
        profiler.reset();
    }

    /**
     * Gives a start time in the past, so stopTimer measures about that many milliseconds without
     * sleeping: ago(3000) yields roughly 3000.
     */
    private static Date ago(long millis) {
        return new Date(System.currentTimeMillis() - millis);
    }

    /**
     * One expected compact row: the name right-aligned in 60 columns, two spaces, then "| total /
     * count"; line("fast", 2000, 2) is 56 spaces, "fast  | 2000 / 2" and a newline.
     */
    private static String line(String name, long total, long count) {
        return String.format("%60s  | %d / %d\n", name, total, count);
    }

    @Test
    public void timesEventsByAreaAndReportsThem() {
        assertSame(Registry.getInstance().lookup("Profiler"), profiler);
        // stopTimer returns the duration it recorded, so expected totals come from these return
        // values rather than from the clock.
        long slow = profiler.stopTimer("Orders", "slow", ago(3000));
        long fast = profiler.stopTimer("Orders", "fast", ago(1000)) + profiler.stopTimer("Orders", "fast", ago(1000));
        // 10 + 15 + 45 = 70 characters, more than the 60-column field; the General row expects the
        // first ten, "...", then the last 45, dropping the 15 in between.
        String longName = "0123456789" + "abcdefghijklmno" + "x".repeat(45);
        // With no area given, the event is filed under "General".
        long general = profiler.stopTimer(longName, profiler.startTimer());

        // Rows within an area come out sorted by name, and the two "fast" calls are summed and
        // counted as 2.
        String orders = "Orders\n" + line("fast", fast, 2) + line("slow", slow, 1);
        assertEquals(orders, profiler.formatCompact("Orders"));
        assertEquals("General\n" + line("0123456789..." + "x".repeat(45), general, 1) + orders, profiler.formatCompact());

        String report = profiler.format("Orders");
        // The full report opens with a header of name, count, min, max, average, last, total and %
        // total.
        assertTrue(report, report.startsWith(String.format("%60s%11s%8s%8s%10s%8s%12s%8s\n", "name", "count", "min", "max", "average", "last", "total", "% total")));
        // Each area heading is underlined with as many dashes as it has characters, six for
        // "Orders".
        assertTrue(report, report.contains("\nOrders\n------\n"));
        assertFalse(report, report.contains("General"));
    }

    @Test
    public void threadProfilingCollectsTheThreadsEventsUntilItsLastUserStops() throws Exception {
        // A nested start on the same thread returns the same thread profiler, so the two calls
        // share one.
        Profiler outer = profiler.startThreadProfiling();
        Profiler inner = profiler.startThreadProfiling();
        assertSame(outer, inner);
        profiler.stopTimer("T", "step", profiler.startTimer());
        // Events timed on another thread reach only the shared profiler, never this thread's one.
        Thread other = new Thread(() -> profiler.stopTimer("T", "elsewhere", profiler.startTimer()));
        other.start();
        other.join();
        // Stopping the inner use records "inner" but leaves thread profiling on, so "between" is
        // still captured.
        profiler.stopThreadProfiling("T", "inner", inner);
        profiler.stopTimer("T", "between", profiler.startTimer());
        profiler.stopThreadProfiling("T", "outer", outer);
        // After the outer stop, new events no longer reach the thread profiler; "after" appears
        // only in the shared report.
        profiler.stopTimer("T", "after", profiler.startTimer());

        String own = outer.formatCompact();
        for (String name : new String[] {"step", "inner", "between", "outer"}) {
            assertTrue(own, own.contains(" " + name + "  |"));
        }
        assertFalse(own, own.contains("elsewhere"));
        assertFalse(own, own.contains("after"));
        assertTrue(profiler.formatCompact("T").contains(" after  |"));
    }

    @Test
    public void historyKeepsTheNewestStoredProfilersWithShortenedComments() {
        // The history limit is set through the management interface returned by getAdmin.
        Profiler.AdminMBean admin = (Profiler.AdminMBean) profiler.getAdmin();
        admin.setThreadProfilersHistoryLimit(2);
        String longComment = "third" + "c".repeat(600);
        for (String comment : new String[] {"first", "second", longComment}) {
            Profiler thread = profiler.startThreadProfiling();
            profiler.stopThreadProfiling("H", comment.substring(0, 5), thread);
            // Storing keeps the full comment; once past the limit of 2, the oldest stored profiler
            // is dropped.
            profiler.storeProfiler(thread, comment);
        }

        Profiler[] history = profiler.getProfilerHistory();
        assertEquals(2, history.length);
        assertEquals("second", history[0].getComment());
        // Comments over 500 characters are kept as their first 500.
        assertEquals(longComment.substring(0, 500), history[1].getComment());
        String shown = admin.showThreadProfilersHistory();
        // getProfilerHistory lists oldest first, while the shown history prints newest first.
        assertTrue(shown, shown.indexOf("third") < shown.indexOf("second"));
        assertFalse(shown, shown.contains("first"));

        profiler.reset();
        assertEquals("", profiler.formatCompact());
        assertEquals(2, profiler.getProfilerHistory().length);
    }

    @Test
    public void stopLogsTheReport() throws Exception {
        Log4JLogFactory logs = new Log4JLogFactory();
        // INFO on the Profiler's logger with a message-only layout makes the last history entry
        // the bare report text.
        logs.setLoggerLevel(Profiler.class.getName(), "INFO");
        logs.setLayoutPattern("%m");
        profiler.stopTimer("Shutdown", "flush", profiler.startTimer());

        profiler.stop();
        String[] history = logs.getLogHistory();
        String logged = history[history.length - 1];
        assertTrue(logged, logged.startsWith("Profiler statistics:\n"));
        assertTrue(logged, logged.contains("\nShutdown\n--------\n" + String.format("%60s", "flush")));
    }
}
