/*
 * Stands in for a channel subscription: publish hands each message to the subscribed consumer on a
 * single background thread, in submission order, with the parameter arrays turned into a property
 * map. unsubscribe clears the consumer and shuts the executor down, and the next subscribe creates
 * a fresh one. Selectors are accepted and ignored.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;

import java.util.HashMap;
import java.util.Map;

public class MessageSubscriberMock implements MessageSubscriber {

    private MessageConsumer messageConsumer;
    private ExecutorService publisher = Executors.newSingleThreadExecutor();
    private static final Log log = LogFactory.getLog(MessageSubscriberMock.class);

    public void subscribe(ChannelFactory factory, MessageConsumer messageConsumer) {
        if (publisher.isShutdown()) {
            publisher = Executors.newSingleThreadExecutor();
        }
        this.messageConsumer = messageConsumer;
    }

    public void subscribe(ChannelFactory factory, MessageConsumer messageConsumer, String selector) {
        subscribe(factory, messageConsumer);
    }

    public void changeSelector(String selector) {
    }

    public void unsubscribe() {
        messageConsumer = null;
        publisher.shutdown();
    }

    public void publish(final String tag, final String[] parameterNames,
                        final String[] parameterValues,
                        final byte[] data) {
        // The consumer is read once here, so a task already queued still delivers to it after a
        // later unsubscribe, because shutdown lets queued tasks finish.
        final MessageConsumer consumer = messageConsumer;
        if (consumer == null) {
            log.debug("Message ignored since the subscriber is not subscribed.");
            return;
        }

        publisher.execute(new Runnable() {
            public void run() {
                Map props = new HashMap();

                // Names and values are paired by index, so parameterValues needs at least as many
                // entries as parameterNames; a repeated name keeps its last value.
                for (int i = 0; i < parameterNames.length; i++) {
                    props.put(parameterNames[i], parameterValues[i]);
                }

                consumer.onMessage(tag, props, data);
            }
        });
    }


}
