/*
 * Routes each alert to the audit trail, the log and, for configured event types, an
 * AlertPublisher, while suppressing repeats of throttled event types. configure reads two sets of
 * event types and fetches the publisher from the Registry. start makes this object the shared
 * AlertService instance, and stop puts the default mock back. The two field-based reportError
 * overloads build an Alert and delegate to the Alert overload, so all filtering happens there.
 */
package com.db.tradingplus.server.services.alert;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.TimedHashMap;
import com.db.tradingplus.server.domain.Alert;
import com.db.tradingplus.server.domain.AuditEventType;
import com.db.tradingplus.server.domain.AuditSeverity;
import com.db.tradingplus.server.services.audittrail.AuditTrail;

import java.util.HashSet;
import java.util.Set;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class AlertServiceImpl extends AlertService implements Configurable, Startable {
    /**
     * Event types whose alerts are also sent to alertPublisher; filled once in configure.
     */
    private Set auditEventsAlertedToIsg = new HashSet();
    /**
     * Event types for which only the first alert in each timed window is reported.
     */
    private Set alertsForThrottling = new HashSet();


    /**
     * Resolved in configure, so an AlertPublisher must already be registered then; used only for
     * types in auditEventsAlertedToIsg.
     */
    private AlertPublisher alertPublisher; 

    // Throttled event types are remembered for five minutes
    private TimedHashMap incomingAlerts = new TimedHashMap(300000L);

    private static final Log log = LogFactory.getLog(AlertServiceImpl.class);

    public void configure(Configuration configuration) throws ConfigurationException {
        // Each event child's text must match an AuditEventType constant name exactly, or valueOf
        // throws IllegalArgumentException and configure fails; duplicate names collapse in the
        // set.
        Configuration[] isgAlerts = configuration.getChild("isgAlerts").getChildren("event");
        for (int i = 0; i < isgAlerts.length; i++) {
            Configuration event = isgAlerts[i];
            auditEventsAlertedToIsg.add(AuditEventType.valueOf(event.getValue()));
        }
        // The same name rule applies to the throttling list.
        if (configuration.getChild("throttlingAlerts") != null) {
            isgAlerts = configuration.getChild("throttlingAlerts").getChildren("event");
            for (int i = 0; i < isgAlerts.length; i++) {
                Configuration event = isgAlerts[i];
                alertsForThrottling.add(AuditEventType.valueOf(event.getValue()));
            }
        }
        alertPublisher = (AlertPublisher) Registry.getInstance().lookup(AlertPublisher.class.getSimpleName());
    }

    public void start() throws Exception {
        // From here on AlertService.getInstance() returns this object.
        AlertService.setInstance(this);
        log.info("ISG will be alerted about " + auditEventsAlertedToIsg + " events");
    }

    public void stop() throws Exception {
        // Callers of getInstance() fall back to the logging mock after stop.
        AlertService.setInstance(AlertService.DEFAULT_ALERTER);
    }


    public void reportError(AuditEventType eventType, String message, String associatedId, String userId, String nodeId, Throwable cause) {
        reportError(new Alert(eventType, message, associatedId, userId, nodeId, cause));
    }

    public void reportError(AuditEventType eventType, String message, String associatedId, String userId, String nodeId) {
        reportError(new Alert(eventType, message, associatedId, userId, nodeId));
    }

    /**
     * Checks whether this alert should be reported.
     *
     * For event types configured for throttling, only the first occurrence is reported;
     * further alerts of the same event type are suppressed until the timed entry expires.
     *
     * @param alert
     * @return whether this alert will be reported.
     */
    private boolean isAlertDisplayable(Alert alert) {
        // Example: for a throttled type X, the first alert finds no entry, records X and is
        // reported; a second X arriving while the entry is still held returns false here and is
        // dropped.
        if (incomingAlerts.containsKey(alert.getEventType()))
            return false;

        // Only throttled types are ever recorded, so other types always pass the check above.
        if (alertsForThrottling.contains(alert.getEventType())) {
            incomingAlerts.put(alert.getEventType(), null);
        }

        return true;
    }

    public void reportError(Alert alert) {
        if (isAlertDisplayable(alert)) {
            // Every displayable alert is audited, whatever its severity.
            AuditTrail.getInstance().audit(alert);
            // Only INFO and ERROR are logged; alerts of any other severity are still audited and
            // may still be published.
            if (alert.getEventType().getSeverity() == AuditSeverity.INFO) {
                if (alert.hasThrowable()) {
                    log.info(alert.getMessage(), alert.getThrowable());
                } else {
                    log.info(alert.getMessage());
                }
            } else if (alert.getEventType().getSeverity() == AuditSeverity.ERROR) {
                if (alert.hasThrowable()) {
                    log.error(alert.getMessage(), alert.getThrowable());
                } else {
                    log.error(alert.getMessage());
                }
            }
    
            // A CommsException is logged so the caller is not interrupted, but the
            // RuntimeException an unstarted publisher throws is not caught and reaches the caller.
            if (auditEventsAlertedToIsg.contains(alert.getEventType())) {
                try {
                    alertPublisher.publish(alert);
                } catch (CommsException e) {
                    log.error("Failed to publish ISG alert: " + alert, e);
                }
            }
        }
    }

}
