/*
 * Bridges a Nirvana channel to a MessageConsumer. configure must run first to read the channel
 * name; subscribe then creates the channel through the factory, registers this object as the event
 * listener with a selector and remembers the consumer. The client library calls go for each event,
 * which records the event id, takes the "msg" property as the tag and hands tag, properties and
 * payload to the consumer. changeSelector re-registers from the event after the last one seen, and
 * unsubscribe drops the consumer and removes the listener. Subscription changes share the instance
 * lock with the event-id update in go.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.comms.nirvana.SingleRealmChannelWrapper;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSelectorParserException;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Subscribe to a Nirvana channel and consume transactions sent to it
 */
public class MessageSubscriberImpl implements MessageSubscriber, Configurable, nEventListener {
    private static final String TAG_ATTRIBUTE_NAME = "msg";
    private String channelName;
    private String selector;

    private SingleRealmChannelWrapper channelWrapper;
    private MessageConsumer messageConsumer;
    /**
     * Shared zero-length payload given to the consumer when an event carries no data.
     */
    private final byte[] EMPTY_DATA = {};
    private static final Log log = LogFactory.getLog(MessageSubscriber.class);
    /**
     * Id of the latest event seen by go; it is -1 before any event, so a selector change at that
     * point resumes from event 0.
     */
    private long lastEid = -1;

    public void configure(Configuration config) throws ConfigurationException {
        channelName = config.getChild("channelName").getValue();
    }

    public void subscribe(ChannelFactory factory, MessageConsumer messageConsumer) {
        // Delegates with an empty selector string, which also keeps the selector field non-null
        // for the equality check in changeSelector.
        subscribe(factory, messageConsumer, "");
    }


    public synchronized void subscribe(ChannelFactory factory, MessageConsumer messageConsumer, String selector) {
        // A second subscribe replaces the consumer; only this error log records that the earlier
        // consumer stops receiving messages.
        if (this.messageConsumer != null) {
            log.error("Override message consumer for channel: " + channelName + ". Old consumer " +
                    this.messageConsumer + " will not receive messages");
        }

        try {
            this.messageConsumer = messageConsumer;
            this.selector = selector;
            // The factory result is cast to SingleRealmChannelWrapper, so any other wrapper type
            // fails here with a ClassCastException that none of the catch clauses handle.
            channelWrapper = (SingleRealmChannelWrapper) factory.create(channelName);
            channelWrapper.addSubscriber(this, selector);
        } catch (nSelectorParserException e) {
            throw new RuntimeException("Could not parse selector " + selector + " for channel " + channelName, e);
        } catch (nBaseClientException e) {
            throw new RuntimeException("Could not subscribe to channel " + channelName, e);
        } catch (CommsException e) {
            throw new RuntimeException("Could not create channel " + channelName, e);
        }
    }

    public synchronized void changeSelector(String selector) {
        // Re-registering with an unchanged selector is skipped and only logged.
        if (this.selector.equals(selector)) {
            log.info("Ignore changing selector due it is not changed");
        } else {
            try {
                this.selector = selector;
                channelWrapper.removeSubscriber(this);
                // Resubscribes from the event after the last seen one, so messages are not lost
                // between removing and re-adding the subscriber, nor the last one delivered twice.
                channelWrapper.addSubscriber(this, selector, lastEid + 1);
            } catch (nSelectorParserException e) {
                throw new RuntimeException("Could not parse selector " + selector + " for channel " + channelName,
                        e);
            } catch (nBaseClientException e) {
                throw new RuntimeException("Could not subscribe to channel " + channelName, e);
            }
        }
    }

    public synchronized void unsubscribe() {
        try {
            messageConsumer = null;
            if (channelWrapper != null) {
                channelWrapper.removeSubscriber(this);
            } else {
                log.info("MessageSubscriber was not subscribed to channel: " + channelName);
            }
        } catch (nBaseClientException e) {
            throw new RuntimeException("Could not unsubscribe from channel " + channelName, e);
        }
    }

    public void go(nConsumeEvent event) {
        // record the id of the last event so the subscription can be
        // re-created from that point when the selector changes
        synchronized (this) {
            // Only the id update is locked; the consumer call below runs outside the lock, so
            // subscribe, changeSelector and unsubscribe are not held up by a slow consumer.
            lastEid = event.getEventID();
        }

        nEventProperties props = event.getProperties();
        String tag = "";
        // Events without a "msg" property reach the consumer with an empty tag.
        if (props.containsKey(TAG_ATTRIBUTE_NAME)) {
            tag = props.getString(TAG_ATTRIBUTE_NAME);
        }

        byte[] data = event.getEventData();
        if (data == null) {
            data = EMPTY_DATA;
        }
        if (log.isDebugEnabled()) {
            log.debug("Recevied message with tag " + tag + " from channel " + channelName +
                    ". Message size: " + data.length);
        }

        try {
            messageConsumer.onMessage(tag, new MessageAttributes(props), data);
        } catch (Throwable e) {
            log.error("Error in message processing with tag " + tag + " from channel " + channelName, e);
        }
    }
}
