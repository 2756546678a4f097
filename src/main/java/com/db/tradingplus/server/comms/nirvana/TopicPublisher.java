/*
 * The single operation callers need to send raw bytes with event properties to one channel;
 * DefaultTopicPublisher implements it.
 */
package com.db.tradingplus.server.comms.nirvana;

import com.db.tradingplus.common.comms.CommsException;
import com.zalvavio.nirvana.client.nEventProperties;

/**
 * Publishes to one channel.
 */
public interface TopicPublisher {
    void sendByteArray(byte[] data, nEventProperties properties) throws CommsException;
}
