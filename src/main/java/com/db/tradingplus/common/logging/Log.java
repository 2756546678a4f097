package com.db.tradingplus.common.logging;

/**
 * A named log, as handed out by LogFactory.
 */
public interface Log {
    void debug(Object message);

    void info(Object message);

    void info(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    /**
     * Check this before building a costly message for debug.
     */
    boolean isDebugEnabled();

    /**
     * Sets the level: 0 FATAL, 1 ERROR, 2 WARN, 3 INFO, 4 DEBUG.
     */
    void setLevel(int level);
}
