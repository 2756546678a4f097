/*
 * Serializable record of one audited event: type, message, associated id, user id, node id and an
 * optional cause. createTO builds the copy meant for sending. It folds the cause's text into the
 * message and leaves the Throwable out. AuditTrail.audit folds the cause the same way when it
 * writes a record.
 */
package com.db.tradingplus.server.domain;

import java.io.Serializable;

/**
 * An event to audit, log and possibly publish to ISG.
 */
public class Alert implements Serializable {
    private static final long serialVersionUID = 1L;

    private AuditEventType eventType;
    private String message;
    private String associatedId;
    private String userId;
    private String nodeId;
    /**
     * Null when the five-argument constructor is used; hasThrowable tests exactly this.
     */
    private Throwable throwable;

    public Alert(AuditEventType eventType, String message, String associatedId, String userId, String nodeId) {
        this(eventType, message, associatedId, userId, nodeId, null);
    }

    public Alert(AuditEventType eventType, String message, String associatedId, String userId, String nodeId, Throwable cause) {
        this.eventType = eventType;
        this.message = message;
        this.associatedId = associatedId;
        this.userId = userId;
        this.nodeId = nodeId;
        this.throwable = cause;
    }

    public AuditEventType getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }

    public String getAssociatedId() {
        return associatedId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean hasThrowable() {
        return throwable != null;
    }

    /**
     * A copy for publishing, with the cause reduced to its text.
     */
    public Alert createTO() {
        // Example: message "timeout" with a cause whose toString is "java.io.IOException: down"
        // gives "timeout: java.io.IOException: down". The copy has no throwable, so calling
        // createTO on it again leaves the message unchanged.
        return new Alert(eventType, hasThrowable() ? message + ": " + throwable : message, associatedId, userId, nodeId);
    }

    public String toString() {
        return eventType + ": " + message + " (associatedId: " + associatedId + ", userId: " + userId + ", nodeId: " + nodeId + ")";
    }
}
