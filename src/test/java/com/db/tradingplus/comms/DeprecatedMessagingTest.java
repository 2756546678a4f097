/*
 * Checks the deprecated publisher and subscriber services end to end against a test realm. Setup
 * starts the realm and points the registry at a template filled with the realm's port. It then
 * starts the queue repository, looks up the publisher and subscriber, and opens a plain session
 * for reading raw channel events. Some tests read raw events and compare the "msg" property, a
 * routing property and the payload. Others register Recorder receivers with the subscriber and
 * compare the "tag payload ccyPair" lines those receive. All tests share one realm and one set of
 * services, so the receiver tests unsubscribe before they finish.
 */
package com.db.tradingplus.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.ChannelEvents;
import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.common.comms.callwrapper.Utils;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.administration.Administrable;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.realm.RealmServer;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.avalon.framework.activity.Startable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeprecatedMessagingTest {
    private static final ClientPK ACME = ClientPK.valueOf("acme", "LDN");
    /**
     * The tests expect messages for this user on acme's client channel, with her id as the
     * audience.
     */
    private static final UserPK JANE = UserPK.valueOf("jane", "LDN");
    private static final CcyPair EURUSD = new CcyPair("EURUSD");
    private static RealmServer realm;
    private static nSession session;
    private static DeprecatedMessagePublisher publisher;
    private static DeprecatedMessageSubscriber subscriber;

    @BeforeClass
    public static void startRealmAndQueues() throws Exception {
        realm = RealmTestSupport.startRealm();
        // Must come before any Registry lookup: it sets the context class loader and the registry
        // file property that the registry reads.
        RealmTestSupport.useRegistry("deprecated-messaging-registry.xml", realm.getPort());
        ((Startable) Registry.getInstance().lookup("RealmQueueRepository")).start();
        publisher = (DeprecatedMessagePublisher) Registry.getInstance().lookup("DeprecatedMessagePublisher");
        subscriber = (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");
        // A session separate from the services, so the tests see exactly what goes onto the
        // channels.
        session = ChannelEvents.session(realm);
    }

    @AfterClass
    public static void stopRealm() {
        session.close();
        realm.stop();
    }

    /**
     * Reads the next event on the given channel, so calls must follow publishing order. The key is
     * "U" on client channels and "C" on the all-messages and position channels.
     */
    private static void expect(ChannelEvents events, String key, String value, String tag, String payload) throws Exception {
        nConsumeEvent event = events.next();
        assertEquals(tag, event.getProperties().getString("msg"));
        assertEquals(value, event.getProperties().getString(key));
        // An empty body means no payload was sent, as with publishToAll("RESET"); any other body
        // is deserialized.
        assertEquals(payload, event.getEventData().length == 0 ? null : Utils.fromByteArray(event.getEventData()));
    }

    @Test
    public void publishesToClientsUsersAllAndPositions() throws Exception {
        ChannelEvents client = ChannelEvents.subscribe(session, ChannelNameFactory.createClientMessagesChannel("LDN", "acme"));
        ChannelEvents all = ChannelEvents.subscribe(session, ChannelNameFactory.createMessagesChannel());
        ChannelEvents positions = ChannelEvents.subscribe(session, ChannelNameFactory.createPositionChannel());

        // All three arrive on acme's client channel in order. "U" holds ALL by default, the
        // selector name when one is given, or the user id for publishToUser.
        publisher.publishToClient(ACME, "ORDER", "o1");
        publisher.publishToClient(ACME, "ORDER", "o2", UserSelectorType.API);
        publisher.publishToUser(JANE, "NOTE", "n1");
        expect(client, "U", "ALL", "ORDER", "o1");
        expect(client, "U", "API", "ORDER", "o2");
        expect(client, "U", "jane", "NOTE", "n1");

        // On the all-messages channel, "C" holds the currency pair or is absent; the byte payloads
        // of QUOTE and SPOT_RATE come back as the serialized strings.
        publisher.publishToAll("NEWS", "hello");
        publisher.publishToAll("PRICE_CONFIG", EURUSD, "C", "config");
        publisher.publishToAll("QUOTE", EURUSD, "C", Utils.toByteArray("q1"));
        publisher.publishToAll("SPOT_RATE", EURUSD, "C", Utils.toByteArray("r1"));
        publisher.publishToAll("RESET");
        expect(all, "C", null, "NEWS", "hello");
        expect(all, "C", "EURUSD", "PRICE_CONFIG", "config");
        expect(all, "C", "EURUSD", "QUOTE", "q1");
        expect(all, "C", "EURUSD", "SPOT_RATE", "r1");
        expect(all, "C", null, "RESET", null);
        // The publisher is also Administrable, and its admin is the AdminMBean. Only one SPOT_RATE
        // was sent, so the packed spot update count must read 1.
        String statistics = ((DeprecatedMessagePublisherImpl.AdminMBean) ((Administrable) publisher).getAdmin()).showSpotUpdateStatistics();
        assertTrue(statistics, statistics.contains("<b>packed spot updates</b>: 1 ("));

        // On the position channel, "C" holds the currency code.
        publisher.publishPosition("POSITION", new Ccy("USD"), "p1");
        expect(positions, "C", "USD", "POSITION", "p1");
    }

    @Test
    public void receivesClientUserAndPositionMessages() throws Exception {
        Recorder client = new Recorder();
        subscriber.subscribeForClientMessages(client);
        // Five messages go out and three are expected, so the client receiver must not get the
        // API-selected order or the note addressed to bob.
        publisher.publishToClient(ACME, "ORDER", "all");
        publisher.publishToClient(ACME, "ORDER", "api", UserSelectorType.API);
        publisher.publishToUser(UserPK.valueOf("bob", "LDN"), "acme", "NOTE", "bob");
        publisher.publishToClient(ACME, "ORDER", "ui", UserSelectorType.UI);
        publisher.publishToUser(JANE, "NOTE", "jane");
        // The trailing "null" is the currency pair, which the two-argument receive passes as null.
        client.expect("ORDER all null");
        client.expect("ORDER ui null");
        client.expect("NOTE jane null");
        subscriber.unsubscribeFromClientMessages(client);

        Recorder user = new Recorder();
        subscriber.subscribeForUserMessages(user);
        // The user receiver gets only jane's note, not the UI-selected client message.
        publisher.publishToClient(ACME, "ORDER", "ui", UserSelectorType.UI);
        publisher.publishToUser(JANE, "NOTE", "jane");
        user.expect("NOTE jane null");
        subscriber.unsubscribeFromUserMessages(user);

        Recorder positions = new Recorder();
        subscriber.subscribeForPosition(positions);
        // Only the XXX position is expected, so the subscriber must not deliver the USD one.
        publisher.publishPosition("POSITION", new Ccy("USD"), "usd");
        publisher.publishPosition("POSITION", new Ccy("XXX"), "xxx");
        positions.expect("POSITION xxx null");
        subscriber.unsubscribeFromPosition(positions);
    }

    @Test
    public void clientReceiverAfterAUserReceiverGetsItsAudience() throws Exception {
        Recorder user = new Recorder();
        Recorder client = new Recorder();
        // The client receiver still gets the UI message when a user receiver was subscribed first.
        subscriber.subscribeForUserMessages(user);
        subscriber.subscribeForClientMessages(client);
        publisher.publishToClient(ACME, "ORDER", "ui", UserSelectorType.UI);
        client.expect("ORDER ui null");
        subscriber.unsubscribeFromClientMessages(client);
        subscriber.unsubscribeFromUserMessages(user);
    }

    @Test
    public void receivesPublicMessagesAndTheSelectedCcyPairs() throws Exception {
        ChannelEvents all = ChannelEvents.subscribe(session, ChannelNameFactory.createMessagesChannel());
        // The currency pair variant, so SPOT_RATE deliveries carry their pair to the receiver.
        Recorder receiver = new CcyPairRecorder();
        subscriber.subscribeForPublicMessages(receiver);
        publisher.publishToAll("NEWS", "hello");
        publisher.publishToAll("SPOT_RATE", EURUSD, "C", Utils.toByteArray("r1"));
        receiver.expect("NEWS hello null");
        // Waits until both raw events are on the channel, so r1 has been published before the
        // selector changes.
        all.next();
        all.next();

        // r1 came before the selection, so it is not delivered when the subscription is renewed
        subscriber.changeSelectorForPublicMessages(new String[] {"EURUSD"});
        // Only EURUSD is selected, so r2 for GBPUSD is filtered out.
        publisher.publishToAll("SPOT_RATE", new CcyPair("GBPUSD"), "C", Utils.toByteArray("r2"));
        publisher.publishToAll("SPOT_RATE", EURUSD, "C", Utils.toByteArray("r3"));
        // Expected right after NEWS, so neither r1 nor r2 reached the receiver.
        receiver.expect("SPOT_RATE r3 EURUSD");
        subscriber.unsubscribeFromPublicMessages(receiver);
    }

    /** Records "tag payload ccyPair", the payload deserialized when it comes as bytes. */
    static class Recorder implements MessageReceiver {
        /**
         * Plain strings, so a mismatch shows the whole message in assertEquals.
         */
        private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

        public void receive(String tag, Serializable payload) {
            receive(tag, payload, null);
        }

        public void receive(String tag, Serializable payload, String ccyPair) {
            try {
                // Byte payloads are deserialized and other payloads are printed as they are. A
                // ClassNotFoundException is recorded as text, so expect fails and shows the error.
                received.add(tag + " " + (payload instanceof byte[] ? Utils.fromByteArray((byte[]) payload) : payload) + " " + ccyPair);
            } catch (ClassNotFoundException e) {
                received.add(e.toString());
            }
        }

        void expect(String message) throws InterruptedException {
            // Waits up to ten seconds; a message that never comes compares against null and fails.
            assertEquals(message, received.poll(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Adds no methods; the inherited three-argument receive serves CcyPairMessageReceiver.
     */
    static class CcyPairRecorder extends Recorder implements CcyPairMessageReceiver {
    }
}
