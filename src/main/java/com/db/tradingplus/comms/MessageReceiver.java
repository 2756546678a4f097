package com.db.tradingplus.comms;

import java.io.Serializable;

/**
 * Receives a tagged message whose payload is a serializable object rather than raw bytes.
 */
public interface MessageReceiver {

    /**
     * This message is called to receive an message wih parameter.
     *
     * @param tag        - the message tag.
     * @param parameter  - the message object.
     */
    void receive(String tag, Serializable parameter);
}
