package com.db.tradingplus.server.util.event;

/**
 * An event carrying a data object.
 */
public abstract class Event 
{
    /** Does the event need to run on a different thread. */
    protected boolean async = false;
    /** The data. */
	protected Object object;
        
    /**
     * Construct the Event.
     * @param obj the object this command performs on.
     */
    public Event(Object obj)
    {
        // The object is stored as given, null included. async stays false unless a subclass sets
        // it.
        this.object = obj;
    }

    /**
     * Get the data.
     * @return The data.
     */    
    public Object getObject()
    {
        return object;
    }
    
    /**
     * Does the event need to run on a different thread.
     * @return true if the event runs asynchronously.
     */    
    public boolean isAsync() 
    {
        return async;
    }
    

}
