/*
 * Sends events to one channel through a ChannelWrapper. Publish serializes an object to bytes and
 * hands it to sendByteArray, which wraps the bytes and the given properties in an nConsumeEvent.
 * Dispose drops the channel reference. Because sendByteArray and dispose both synchronize on the
 * publisher, a send either reaches the channel or finds it gone and throws CommsException.
 * Client-library exceptions are rethrown as CommsException naming the channel.
 */
package com.db.tradingplus.server.comms.nirvana;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.comms.callwrapper.Utils;
import com.db.tradingplus.common.comms.nirvana.ChannelWrapper;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.Serializable;

/**
 * A TopicPublisher on one channel; after dispose it refuses to publish.
 */
public class DefaultTopicPublisher implements TopicPublisher {
    private String channelName;
    /**
     * Null after dispose; sendByteArray checks this null as the disposed marker.
     */
    private ChannelWrapper channel;

    public DefaultTopicPublisher(String channelName, ChannelWrapper channel) {
        this.channelName = channelName;
        this.channel = channel;
    }

    /**
     * Publishes the object serialized.
     */
    public void publish(Serializable object, nEventProperties properties) throws CommsException {
        sendByteArray(Utils.toByteArray(object), properties);
    }

    /**
     * A null data array is sent as an empty one.
     */
    public synchronized void sendByteArray(byte[] data, nEventProperties properties) throws CommsException {
        if (channel == null) {
            throw new CommsException("Publisher for " + channelName + " is disposed");
        }
        try {
            // The event always has a body, so a receiver sees length 0 where the caller passed
            // null; the messaging test reads length 0 as "no payload".
            channel.publish(new nConsumeEvent(properties, data == null ? new byte[0] : data));
        } catch (nBaseClientException e) {
            throw new CommsException("Could not publish to " + channelName, e);
        }
    }

    public synchronized void dispose() {
        channel = null;
    }
}
