/*
 * Tests LogapiSysLoggerLayout's single-line format, with defaults and with every setting
 * configured. The format helper builds a LoggingEvent on logger "test" and checks that the line
 * ends with the log4j line separator. It strips that separator and replaces the bracketed JVM
 * process id with "[pid]", so the expected strings hold on any run.
 */
package com.db.tradingplus.server.logging.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LogapiSysLoggerLayoutTest {
    private static String format(LogapiSysLoggerLayout layout, Level level, String message) {
        String line = layout.format(new LoggingEvent(Logger.class.getName(), Logger.getLogger("test"), level, message, null));
        assertTrue(line, line.endsWith(Layout.LINE_SEP));
        // the process id in the brackets must be the JVM's own
        return line.substring(0, line.length() - Layout.LINE_SEP.length()).replace("[" + ProcessHandle.current().pid() + "]", "[pid]");
    }

    @Test
    public void formatsATruncatedLogapiLineWithADummyEventIdByDefault() {
        LogapiSysLoggerLayout layout = new LogapiSysLoggerLayout();
        // By default the message is trimmed, so "  disk full " prints as "disk full", and FATAL
        // and INFO both give severity field 1.
        assertEquals("logapi[pid]: DB_2  1 12345 :disk full", format(layout, Level.FATAL, "  disk full "));
        // An opening bracket with no closing one is kept as part of the message.
        assertEquals("logapi[pid]: DB_2  1 12345 :[no end", format(layout, Level.INFO, "[no end"));
        String longMessage = "m".repeat(300);
        // A 300-character message is cut to its first 255 characters.
        assertEquals("logapi[pid]: DB_2  1 12345 :" + longMessage.substring(0, 255), format(layout, Level.INFO, longMessage));
    }

    @Test
    public void usesTheConfiguredNamesMappingsAndEventId() {
        LogapiSysLoggerLayout layout = new LogapiSysLoggerLayout();
        // The spaces in " trading plus " are removed, so lines begin "tradingplus[pid]".
        layout.setProcessName(" trading plus ");
        layout.setLogApiVersion("V3");
        layout.setMetaProject("META");
        layout.setProject("Proj");
        layout.setProjectVersion("1.0");
        layout.setError("major");
        layout.setWarn("harmless");
        layout.setDebug("unknown");
        layout.setUserPrinting(true);
        layout.setPidPrinting(true);
        String user = System.getProperty("user.name");

        // With the mappings set, ERROR ("major") gives 4, WARN ("harmless") gives 0 and DEBUG
        // ("unknown") gives 1. A leading "[E42]" becomes the event id in place of the default and
        // is removed from the message, leaving " disk full" with its space. The user name and pid
        // follow the colon.
        assertEquals("tradingplus[pid]: V3 4 META/Proj/1.0 E42 :" + user + "[pid] disk full", format(layout, Level.ERROR, "[E42] disk full"));
        assertEquals("tradingplus[pid]: V3 0 META/Proj/1.0 12345 :" + user + "[pid]low", format(layout, Level.WARN, "low"));
        assertEquals("tradingplus[pid]: V3 1 META/Proj/1.0 12345 :" + user + "[pid]trace", format(layout, Level.DEBUG, "trace"));
    }
}
