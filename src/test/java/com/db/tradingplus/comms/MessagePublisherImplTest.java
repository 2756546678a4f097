/*
 * Checks the publishers named in the registry file against a realm server that is started once for
 * the class. Each publisher is looked up by name, and its events are read back through one shared
 * session that subscribes to the expected channel. The realm queue repository is started before
 * any test publishes. Its admin view gives one report line per realm, and the tests poll those
 * lines for the pending count and the queue's historical maximum. The realm, session, repository
 * and admin view are shared by all tests, so the test that lowers the queue limit restores it in a
 * finally block.
 */
package com.db.tradingplus.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.db.tradingplus.ChannelEvents;
import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.administration.Administrable;
import com.db.tradingplus.server.comms.nirvana.DefaultMultiRealmChannelFactory;
import com.db.tradingplus.server.services.comms.RealmRepository;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.realm.RealmServer;

import java.util.concurrent.TimeUnit;

import org.apache.avalon.framework.activity.Startable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagePublisherImplTest {
    /**
     * A realm URL on port 1, which the last test requires to have no available connection before
     * it relies on it.
     */
    private static final String DOWN_REALM = "nsp://localhost:1";
    private static RealmServer realm;
    private static nSession session;
    private static RealmRepository realms;
    private static RealmQueueRepositoryImpl.AdminMBean queues;

    @BeforeClass
    public static void startRealmAndQueues() throws Exception {
        realm = RealmTestSupport.startRealm();
        RealmTestSupport.useRegistry("messaging-registry.xml", realm.getPort());
        // The same registry object is both started here and cast below to reach its admin view;
        // the lookup name selects the queue repository configured in the registry file.
        Object queueRepository = Registry.getInstance().lookup("RealmQueueRepository");
        ((Startable) queueRepository).start();
        queues = (RealmQueueRepositoryImpl.AdminMBean) ((Administrable) queueRepository).getAdmin();
        realms = (RealmRepository) Registry.getInstance().lookup("RealmRepository");
        session = ChannelEvents.session(realm);
    }

    @AfterClass
    public static void stopRealm() {
        session.close();
        realm.stop();
    }

    /**
     * One QUOTE message with a single attribute C set to value and three data bytes, sent through
     * whichever publisher the registry holds under that name.
     */
    private static void publish(String publisher, String value) {
        ((MessagePublisher) Registry.getInstance().lookup(publisher)).publish("QUOTE", new String[] {"C"}, new String[] {value}, new byte[] {1, 2, 3});
    }

    /** The Admin view's line for the realm, once it starts with the given text (10 s at most). */
    private static String queueReport(String url, String start) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 s in all, keeping the last line that
        // names the URL. It returns as soon as that line starts with the given text, and otherwise
        // returns the last line seen. With an empty start text every line matches, so it returns
        // after the first pass.
        String report = null;
        for (int i = 0; i < 200; i++) {
            String[] reports = queues.getRealmQueues();
            for (int j = 0; j < reports.length; j++) {
                if (reports[j].contains(" for " + url + ".")) {
                    report = reports[j];
                }
            }
            if (report.startsWith(start)) {
                break;
            }
            Thread.sleep(50);
        }
        return report;
    }

    @Test
    public void publishesToEachRealmTypeThroughTheRealmQueues() throws Exception {
        String[] publishers = {"LocalPublisher", "ClientsPublisher", "AllPublisher"};
        String[] channels = {"/test/local", "/test/clients", "/test/all"};
        // Publisher and channel are paired by index, so LocalPublisher is read on /test/local, and
        // so on.
        for (int i = 0; i < publishers.length; i++) {
            ChannelEvents events = ChannelEvents.subscribe(session, channels[i]);
            publish(publishers[i], "EURUSD");

            // The first event must carry the tag as property msg, the C attribute, and the three
            // data bytes.
            nConsumeEvent event = events.next();
            assertEquals("QUOTE", event.getProperties().getString("msg"));
            assertEquals("EURUSD", event.getProperties().getString("C"));
            assertEquals(3, event.getEventData().length);
            // the local realm is also a client realm, so "local and clients" publishes once
            assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void rejectsAnUnknownRealmType() {
        try {
            // fail() throws an AssertionError, which is not a RuntimeException, so it escapes the
            // catch and fails the test if no exception is raised.
            publish("RemotePublisher", "EURUSD");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("realmTypes"));
        }
    }

    @Test
    public void aFullQueueDropsEvents() throws Exception {
        ChannelEvents events = ChannelEvents.subscribe(session, "/test/local");
        String url = RealmTestSupport.url(realm);
        // With a limit of 2 and the maximum reset, the report below can show exactly what this
        // test queued.
        queues.setMaxQueueSize(2);
        queues.resetHistoricalMaximum();
        try {
            // the queue's worker waits for the realm's channel factory while the test holds it
            synchronized (realms.getLocalRealm().getSession()) {
                // Event 0 is published first and the wait for "0 events" lets the worker take it
                // off the queue. Events 1 and 2 then fill the queue to its limit of 2, and 3 is
                // dropped, so the report reads 2 pending and a maximum of 2.
                publish("LocalPublisher", "0");
                queueReport(url, "0 events");
                publish("LocalPublisher", "1");
                publish("LocalPublisher", "2");
                publish("LocalPublisher", "3");
                assertEquals("2 events pending for " + url + ". History maximum of queue size: 2", queueReport(url, ""));
            }
        } finally {
            // Restores a limit of 100 even when an assertion inside fails, since the queues are
            // shared with the other tests.
            queues.setMaxQueueSize(100);
        }
        // Once the lock is released the held events go out, so the channel sees 0, 1, 2 and then
        // 4, with 3 missing.
        publish("LocalPublisher", "4");
        String[] expected = {"0", "1", "2", "4"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], events.next().getProperties().getString("C"));
        }
    }

    @Test
    public void aRealmThatIsDownLosesItsEventsWithoutHoldingUpTheQueue() throws Exception {
        assertFalse(realms.isConnectionAvailable(DOWN_REALM));
        try {
            // Building a channel factory straight on the unreachable URL must raise
            // CommsException.
            new DefaultMultiRealmChannelFactory(new String[] {DOWN_REALM}, "test", null).create("/test/clients");
            fail();
        } catch (CommsException expected) {
        }
        ChannelEvents events = ChannelEvents.subscribe(session, "/test/clients");
        // Runs twice: each publish must still reach the local realm, and the unreachable realm's
        // queue must return to 0 events rather than grow between rounds.
        for (int i = 0; i < 2; i++) {
            publish("ClientsPublisher", "EURUSD");
            assertEquals("EURUSD", events.next().getProperties().getString("C"));
            assertTrue(queueReport(DOWN_REALM, "0 events").startsWith("0 events"));
        }
    }
}
