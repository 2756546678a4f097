package com.db.tradingplus.server.services.alert;

import com.db.tradingplus.server.domain.Alert;
import com.db.tradingplus.server.domain.AuditEventType;

/**
 * Process-wide holder for the active alerter; it starts as a mock that only logs, so callers
 * always get a usable instance.
 */
public abstract class AlertService {
    protected static final AlertService DEFAULT_ALERTER = new AlertServiceMock();

    /**
     * Reads and writes go through synchronized static methods so every thread sees the latest
     * registered alerter.
     */
    private static AlertService instance = DEFAULT_ALERTER;

    /**
     * @return most relevant AlertService instance at a moment.
     */
    public static synchronized AlertService getInstance() {
        return instance;
    }

    /**
     * Registers a new instance of AlertService. 'instance' variable
     * will point to this alerter from now on. The earlier AlertService
     * won't be accessible!
     *
     * @param alerter AlertService instance to make 'instance' variable
     *                to point to.
     */
    protected static synchronized void setInstance(final AlertService alerter) {
        instance = alerter;
    }

    public abstract void reportError(AuditEventType eventType, String message,
                                     String associatedId, String userId, String nodeId,
                                     Throwable cause);

    public abstract void reportError(AuditEventType eventType, String message,
                                     String associatedId, String userId, String nodeId);

    public abstract void reportError(Alert alert);

}
