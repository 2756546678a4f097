package com.db.tradingplus.server.util.event;

/**
 * Event listener that gets fired when exception has occured.
 */
public interface Listener
{

    /**
     * Will get fired when an exception occurs.
     * @param exception the fired exception.
     */
    void onException(Exception exception);
}
