package com.db.tradingplus.server.util.http;

/**
 * Thrown when a request parameter is not found.
 */
public class ParameterNotFoundException extends Exception
{
    /**
     * Fixed so the serialized form stays compatible between builds. As a checked exception,
     * callers must catch or declare it.
     */
    private static final long serialVersionUID = 1L; 
    
    /** Construct a default ParameterNotFoundException. */
    public ParameterNotFoundException()
    {
        super();
    }

    /** 
     * Construct a ParameterNotFoundException with the given message. 
     * @param message The exception message.
     */
    public ParameterNotFoundException(String message)
    {
        super(message);
    }
}
