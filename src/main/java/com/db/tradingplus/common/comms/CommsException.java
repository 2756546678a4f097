package com.db.tradingplus.common.comms;

/**
 * Thrown when a channel or publisher cannot do its work.
 */
public class CommsException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommsException(String message) {
        super(message);
    }

    /**
     * Keep the client exception as the cause so its stack trace is kept too.
     */
    public CommsException(String message, Throwable cause) {
        super(message, cause);
    }
}
