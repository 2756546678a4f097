/*
 * Tests Log4JLogFactory's level settings and history buffers. Levels can be set by number or by
 * name, in either case, and are always read back as numbers. For example, WARN reads back as 2,
 * "debug" as 4 and OFF as -1. A child logger with no level of its own reads back its parent's.
 * Setting debug also sets the system property DEBUG_LOGGING_ENABLED to "true".
 */
package com.db.tradingplus.server.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.db.tradingplus.common.logging.Log;

import org.junit.Test;

public class Log4JLogFactoryTest {
    private final Log4JLogFactory logs = new Log4JLogFactory();

    @Test
    public void levelsSetByNumberOrNameReadBackAsNumbers() {
        for (int level = 0; level <= 4; level++) {
            logs.setLoggerLevel("test.levels", level);
            assertEquals(level, logs.getLoggerLevel("test.levels"));
        }
        logs.setLoggerLevel("test.levels", "WARN");
        assertEquals(2, logs.getLoggerLevel("test.levels.child"));
        logs.setLoggerLevel("test.levels", "debug");
        assertEquals(4, logs.getLoggerLevel("test.levels"));
        assertEquals("true", System.getProperty("DEBUG_LOGGING_ENABLED"));
    }

    @Test
    public void loggerTurnedOffReadsBackAsMinusOne() {
        logs.setLoggerLevel("test.off", "OFF");
        assertEquals(-1, logs.getLoggerLevel("test.off"));
    }

    @Test
    public void historyBuffersKeepTheLatestMessagesAndTheErrors() {
        logs.setLayoutPattern("%m");
        logs.setErrorLayoutPattern("%p %m");
        // With a size of 3 and level 3, the debug line is filtered out and the info from
        // archive.rates.eur is not kept. That leaves one, two, bad rate and three, whose last
        // three are two, bad rate and three. The error history holds only the two errors, in the
        // "%p %m" pattern.
        logs.setLogHistorySize(3);
        logs.setLoggerLevel("test.history", 3);
        logs.setLoggerLevel("archive.rates", 3);
        Log log = logs.create("test.history");
        Log rates = logs.create("archive.rates.eur");

        log.info("one");
        log.error("two");
        log.debug("hidden");
        rates.info("rate");
        rates.error("bad rate");
        log.info("three");

        assertArrayEquals(new String[] {"two", "bad rate", "three"}, logs.getLogHistory());
        assertArrayEquals(new String[] {"ERROR two", "ERROR bad rate"}, logs.getErrorLogHistory());
        // An error history size of 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> logs.setErrorLogHistorySize(0));
    }
}
