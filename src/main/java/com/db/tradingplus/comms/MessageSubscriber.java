package com.db.tradingplus.comms;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;

/**
 * Subscribes to a message channel and consumes messages.
 * Clients should configure their MessageSubscriber instance externally
 * and subscribe it with the channel factory and a message consumer.
 *
 * @see MessageConsumer
 */
public interface MessageSubscriber {

    /**
     * Subscribe to the channel.
     *
     * @param factory         The channel factory, allowing <code>MessageSubscriber</code>
     *                        implementations to subscribe to channels.
     * @param messageConsumer The recipient of the consumed messages.
     */
    void subscribe(ChannelFactory factory, MessageConsumer messageConsumer);


    /**
     * Subscribe to the channel.
     *
     * @param factory        The channel factory, allowing <code>MessageSubscriber</code>
     *                       implementations to subscribe to channels.
     * @param messageConsumer The recipient of the consumed messages.
     */
    void subscribe(ChannelFactory factory, MessageConsumer messageConsumer, String selector);

    /**
     * Change the selector.
     */
    void changeSelector(String selector);

    /**
     * Unsubscribe from the channel.
     */
    void unsubscribe();
}
