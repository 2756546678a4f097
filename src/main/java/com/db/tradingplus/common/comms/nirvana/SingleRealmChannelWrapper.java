package com.db.tradingplus.common.comms.nirvana;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;

/**
 * A channel on one realm.
 */
public class SingleRealmChannelWrapper implements ChannelWrapper {
    /**
     * Found once, when the wrapper is built; later calls never look the channel up again.
     */
    private nChannel channel;

    public SingleRealmChannelWrapper(nChannel channel) {
        this.channel = channel;
    }

    public void addSubscriber(nEventListener listener) throws nBaseClientException {
        channel.addSubscriber(listener);
    }

    /**
     * An empty selector subscribes to every event.
     */
    public void addSubscriber(nEventListener listener, String selector) throws nBaseClientException {
        channel.addSubscriber(listener, selector);
    }

    /**
     * With a start id of 0 or more the stored events from that id on are delivered first.
     */
    public void addSubscriber(nEventListener listener, String selector, long startEid) throws nBaseClientException {
        channel.addSubscriber(listener, selector, startEid);
    }

    public void removeSubscriber(nEventListener listener) throws nBaseClientException {
        channel.removeSubscriber(listener);
    }

    public void publish(nConsumeEvent event) throws nBaseClientException {
        channel.publish(event);
    }

    /**
     * The selector overloads are not on ChannelWrapper, so callers need this type for them; this
     * getter gives the raw channel for other calls.
     */
    public nChannel getWrappedChannel() {
        return channel;
    }
}
