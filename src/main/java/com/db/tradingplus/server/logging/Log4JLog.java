/*
 * Adapts the project's Log interface to a log4j Logger named at construction. Each call is
 * forwarded one-to-one, and setLevel maps an integer to a log4j Level through a fixed table.
 */
package com.db.tradingplus.server.logging;

import com.db.tradingplus.common.logging.Log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A Log over a log4j Logger.
 */
public class Log4JLog implements Log {
    /**
     * Indexed by setLevel's argument, from most to least severe; a value outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Level[] LEVELS = {Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG};

    private Logger logger;

    public Log4JLog(String name) {
        logger = Logger.getLogger(name);
    }

    public Logger getLogger() {
        return logger;
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * 0 FATAL, 1 ERROR, 2 WARN, 3 INFO, 4 DEBUG.
     */
    public void setLevel(int level) {
        // Example: setLevel(3) sets INFO on this logger, so its debug calls are then dropped.
        logger.setLevel(LEVELS[level]);
    }
}
