package com.db.tradingplus.server.util.event;

/**
 * An exception event is simply an exception wrapped in an event.
 */
public class ExceptionEvent extends Event
{
    /**
     * Construct the event simply stores the exception.
     * @param exception The exception.
     */    
    public ExceptionEvent(Exception exception)
    {
        // The exception becomes the event's data and is returned by getObject().
        super(exception);
    }
}
