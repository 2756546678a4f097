/*
 * Contract for sending an Alert outward, which may fail with CommsException.
 */
package com.db.tradingplus.server.services.alert;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.server.domain.Alert;

public interface AlertPublisher {
    void publish(Alert alert) throws CommsException;
}
