package com.db.tradingplus.comms;

import java.io.Serializable;

/**
 * Extends MessageReceiver to provide a callback method for messages with an additional ccy pair parameter.
 */
public interface CcyPairMessageReceiver extends MessageReceiver
{
    /**
     * Delivers a message together with the ccy pair it was published under, as a string.
     */
    public void receive(String tag, Serializable objectToReceive, String ccyPairAsString);
}
