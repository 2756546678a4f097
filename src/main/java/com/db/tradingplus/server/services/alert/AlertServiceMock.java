package com.db.tradingplus.server.services.alert;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.server.domain.Alert;
import com.db.tradingplus.server.domain.AuditEventType;

public class AlertServiceMock extends AlertService {
	private static final Log log = LogFactory.getLog(AlertServiceMock.class);

	/**
	 * Holds only the latest alert; null means none since construction or the last clear.
	 */
	private Alert lastReportedError = null;

	public void reportError(final AuditEventType eventType, final String message, final String associatedId, final String userId, final String nodeId,
			final Throwable cause) {
		reportError(new Alert(eventType, message, associatedId, userId, nodeId, cause));
	}

	public void reportError(final AuditEventType eventType, final String message, final String associatedId, final String userId, final String nodeId) {
		reportError(new Alert(eventType, message, associatedId, userId, nodeId));
	}

	/**
	 * Logs at error level regardless of the event type's severity, attaching the throwable when
	 * there is one.
	 */
	public void reportError(final Alert alert) {

		lastReportedError = alert;
		if (alert.hasThrowable()) {
			log.error(alert.getEventType() + ": " + alert.getMessage() + " (userId: " + alert.getUserId() + ", nodeId:" + alert.getNodeId()
					+ ", assosiated ID: " + alert.getAssociatedId() + ")", alert.getThrowable());
		} else {
			log.error(alert.getEventType() + ": " + alert.getMessage() + " (userId: " + alert.getUserId() + ", nodeId:" + alert.getNodeId()
					+ ", assosiated ID: " + alert.getAssociatedId() + ")");
		}
	}

	/**
	 * Runs synchronously, exactly like reportError.
	 */
	public void reportErrorAsynch(Alert alert) {
		reportError(alert);
	}


	public boolean isAnyErrorReported() {
		return (lastReportedError != null);
	}

	/**
	 * Throws instead of returning null when nothing has been reported, so check isAnyErrorReported
	 * first.
	 */
	public Alert getLastReportedError() {

		if (isAnyErrorReported()) {
			return lastReportedError;
		}
		throw new RuntimeException("No error have been reported yet!");
	}

	public void clear() {
		lastReportedError = null;
	}
}
