package com.db.tradingplus.server.entity;

/**
 * Thrown when an entity cannot be looked up.
 */
public class EntityException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries a message only, no cause.
     */
    public EntityException(String message) {
        super(message);
    }
}
