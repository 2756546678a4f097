/*
 * AlertService whose every method ignores its arguments and does nothing, so alerts are silently
 * dropped.
 */
package com.db.tradingplus.server.services.alert;

import com.db.tradingplus.server.domain.Alert;
import com.db.tradingplus.server.domain.AuditEventType;

public class AlertServiceNullImpl extends AlertService {

    public void reportError(AuditEventType eventType, String message, String associatedId, String userId, String nodeId, Throwable cause) {

    }

    public void reportError(AuditEventType eventType, String message, String associatedId, String userId, String nodeId) {

    }

    public void reportError(Alert alert) {

    }

    /**
     * Not declared by AlertService, so it is reachable only through this type.
     */
    public void reportErrorAsynch(Alert alert) {

    }
}
