/*
 * Tests the "LocalSubscriber" registry entry against a realm started for the class. Messages go
 * out through "LocalPublisher" with one attribute C and a one-byte body. A channel factory built
 * directly on the realm URL is passed to subscribe and closed after all tests. Each delivery is
 * recorded as a "tag C length" string in a queue. The tests check that the selector filters on C,
 * that changeSelector affects later messages, that unsubscribe stops delivery, and that a selector
 * the parser rejects is refused.
 */
package com.db.tradingplus.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.comms.nirvana.DefaultMultiRealmChannelFactory;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.realm.RealmServer;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.avalon.framework.activity.Startable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageSubscriberImplTest {
    private static RealmServer realm;
    private static DefaultMultiRealmChannelFactory factory;
    private static MessageSubscriber subscriber;
    /**
     * An instance field, so JUnit's new instance per test gives every test an empty queue.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final MessageConsumer consumer = new MessageConsumer() {
        public void onMessage(String tag, Map attributes, byte[] data) {
            // A QUOTE for EURUSD with one data byte becomes "QUOTE EURUSD 1".
            received.add(tag + " " + attributes.get("C") + " " + data.length);
        }
    };

    @BeforeClass
    public static void startRealmAndQueues() throws Exception {
        realm = RealmTestSupport.startRealm();
        RealmTestSupport.useRegistry("messaging-registry.xml", realm.getPort());
        ((Startable) Registry.getInstance().lookup("RealmQueueRepository")).start();
        factory = new DefaultMultiRealmChannelFactory(new String[] {RealmTestSupport.url(realm)}, "test", null);
        subscriber = (MessageSubscriber) Registry.getInstance().lookup("LocalSubscriber");
    }

    @AfterClass
    public static void stopRealm() {
        factory.close();
        realm.stop();
    }

    private static void publish(String ccyPair) {
        ((MessagePublisher) Registry.getInstance().lookup("LocalPublisher")).publish("QUOTE", new String[] {"C"}, new String[] {ccyPair}, new byte[] {7});
    }

    @Test
    public void deliversTheSelectedMessagesUntilUnsubscribed() throws Exception {
        subscriber.subscribe(factory, consumer, "C = 'EURUSD'");
        // GBPUSD fails the selector, so the first recorded delivery must be the EURUSD that
        // follows it.
        publish("GBPUSD");
        publish("EURUSD");
        assertEquals("QUOTE EURUSD 1", received.poll(10, TimeUnit.SECONDS));

        // The widened IN list now lets GBPUSD through on the same subscription.
        subscriber.changeSelector("C IN ('EURUSD', 'GBPUSD')");
        publish("GBPUSD");
        assertEquals("QUOTE GBPUSD 1", received.poll(10, TimeUnit.SECONDS));

        subscriber.unsubscribe();
        publish("EURUSD");
        // Nothing may arrive within 300 ms after unsubscribing.
        assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSelectorThatDoesNotParseIsRefused() {
        // The unterminated IN list must be refused both by subscribe and by changeSelector on a
        // live subscription. The test then unsubscribes so the shared subscriber is left idle.
        assertRefused(() -> subscriber.subscribe(factory, consumer, "C IN ("));
        subscriber.subscribe(factory, consumer, "C = 'EURUSD'");
        assertRefused(() -> subscriber.changeSelector("C IN ("));
        subscriber.unsubscribe();
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail();
        } catch (RuntimeException e) {
            // fail() raises an AssertionError, which this catch does not take, so a call that
            // succeeds still fails the test.
            assertTrue(e.getCause() instanceof nSelectorParserException);
        }
    }
}
