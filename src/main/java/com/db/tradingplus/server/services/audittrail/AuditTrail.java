/*
 * Formats each audit record as one line and writes it at INFO to the log4j category "audit". The
 * Alert overload folds an alert's cause into the message text, as Alert.createTO does, and then
 * delegates to the five-argument form.
 */
package com.db.tradingplus.server.services.audittrail;

import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.domain.Alert;
import com.db.tradingplus.server.domain.AuditEventType;

import org.apache.log4j.Logger;

/**
 * Writes one audit record per call to the log4j category "audit".
 */
public class AuditTrail {
    /**
     * A separate category, so audit lines can be routed apart from the application log in the
     * log4j configuration.
     */
    private static final Logger auditLog = Logger.getLogger("audit");

    /**
     * The registry's "AuditTrail" service.
     */
    public static AuditTrail getInstance() {
        return (AuditTrail) Registry.getInstance().lookup("AuditTrail");
    }

    public void audit(Alert alert) {
        // The alert's associated id is passed as the type argument, so it appears after "type=" in
        // the record.
        audit(alert.getEventType(), alert.hasThrowable() ? alert.getMessage() + ": " + alert.getThrowable() : alert.getMessage(),
              alert.getAssociatedId(), alert.getUserId(), alert.getNodeId());
    }

    public void audit(AuditEventType eventType, String message, String type, String userId, String nodeId) {
        auditLog.info(eventType + " [" + eventType.getSeverity() + "] type=" + type + " user=" + userId + " node=" + nodeId + ": " + message);
    }
}
