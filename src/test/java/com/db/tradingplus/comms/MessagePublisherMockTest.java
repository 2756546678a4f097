/*
 * Uses an offline registry whose "Publisher" and "Subscriber" entries deliver to each other
 * without a realm. Only messages published while the consumer is subscribed are expected to reach
 * it. The attribute arrays arrive as a map and the data bytes arrive unchanged.
 */
package com.db.tradingplus.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.db.tradingplus.common.system.Registry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessagePublisherMockTest {
    @Test
    public void deliversToTheSubscriberNamedInItsConfigurationWhileSubscribed() throws Exception {
        System.setProperty("server.registry.file", "offline-registry.xml");
        MessagePublisher publisher = (MessagePublisher) Registry.getInstance().lookup("Publisher");
        MessageSubscriber subscriber = (MessageSubscriber) Registry.getInstance().lookup("Subscriber");
        LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        publisher.publish("EARLY", new String[0], new String[0], new byte[0]);
        // The channel factory is null here, and the consumer records each delivery as a tag,
        // attribute map and data triple.
        subscriber.subscribe(null, (tag, attributes, data) -> received.add(new Object[] {tag, attributes, data}));
        publisher.publish("QUOTE", new String[] {"C", "P"}, new String[] {"EURUSD", "1.25"}, new byte[] {7, 8});

        // Because poll takes the head of the queue, finding QUOTE first also shows that EARLY,
        // published before subscribing, was not delivered.
        Object[] message = received.poll(5, TimeUnit.SECONDS);
        assertEquals("QUOTE", message[0]);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("C", "EURUSD");
        attributes.put("P", "1.25");
        // The parallel name and value arrays become the map C to EURUSD and P to 1.25.
        assertEquals(attributes, message[1]);
        assertArrayEquals(new byte[] {7, 8}, (byte[]) message[2]);

        subscriber.unsubscribe();
        publisher.publish("LATE", new String[0], new String[0], new byte[0]);
        // After unsubscribing, nothing may arrive within 200 ms.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }
}
