/*
 * Hands out and caches one DefaultTopicPublisher per channel name, each built on a channel that
 * the wrapped ChannelFactory creates on first request. Callers must call start before asking for
 * publishers. Shutdown disposes every cached publisher, so later sends through them throw, empties
 * the cache, and closes the channel factory when it is a DefaultMultiRealmChannelFactory. Start,
 * lookup and shutdown are synchronized on the factory, so the started flag and the cache change
 * together.
 */
package com.db.tradingplus.server.comms.nirvana;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gives one topic publisher per channel, on the channels of the given factory, between start and
 * shutdown.
 */
public class DefaultPublisherFactory {
    private ChannelFactory channelFactory;
    /**
     * Keyed by channel name and kept until shutdown, so repeated requests for one name return the
     * same publisher and create only one channel.
     */
    private Map publishersByChannel = new HashMap();
    private boolean started = false;

    public DefaultPublisherFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized TopicPublisher getNirvanaTopicPublisher(String channelName) throws CommsException {
        // Also rejects calls after shutdown, because shutdown clears the flag.
        if (!started) {
            throw new IllegalStateException("Publisher factory is not started");
        }
        DefaultTopicPublisher publisher = (DefaultTopicPublisher) publishersByChannel.get(channelName);
        if (publisher == null) {
            // If create throws CommsException, nothing is cached and the next request for this
            // name tries again.
            publisher = new DefaultTopicPublisher(channelName, channelFactory.create(channelName));
            publishersByChannel.put(channelName, publisher);
        }
        return publisher;
    }

    /**
     * Disposes every publisher and closes the factory's sessions.
     */
    public synchronized void shutdown() {
        started = false;
        for (Iterator i = publishersByChannel.values().iterator(); i.hasNext();) {
            ((DefaultTopicPublisher) i.next()).dispose();
        }
        publishersByChannel.clear();
        // Other ChannelFactory kinds are left open here.
        if (channelFactory instanceof DefaultMultiRealmChannelFactory) {
            ((DefaultMultiRealmChannelFactory) channelFactory).close();
        }
    }
}
