/*
 * AlertPublisher that accepts every alert and sends nothing.
 */
package com.db.tradingplus.server.services.alert;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.server.domain.Alert;

public class AlertPublisherMock implements AlertPublisher {

    /**
     * Ignores the alert and never throws.
     */
    public void publish(Alert alert) throws CommsException {

    }
}
