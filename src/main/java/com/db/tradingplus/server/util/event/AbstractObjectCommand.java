package com.db.tradingplus.server.util.event;

/**
 * Abstraction of a command holding an object.
 * <p>Contains a wrapper object which holds a reference to the data and allows us to get
 * hold a data object.
 */
public abstract class AbstractObjectCommand extends Event
{
    /** The data. */
	protected Object object;
        
    /**
     * Construct the AbstractObjectCommand.
     * @param object the object this command performs on.
     */
    public AbstractObjectCommand(Object object)
    {
        // This field hides Event.object. Both hold the same reference, and getObject below returns
        // this class's copy.
        super(object);
        this.object = object;
    }
    
    /**
     * Get the data.
     * @return The data.
     */
    public Object getObject()
    {
        return object;
    }
    
}
