package com.db.tradingplus.server.util.event;

/**
 * Handles events.
 */
public interface EventHandler
{
    /**
     * Handles an event.
     * Can throw an error if there is a problem executing the event.
     * @param object The event.
     * @throws Exception if the handling of the event throws an exception.
     */
    void handleEvent(Event object) throws Exception;
}
