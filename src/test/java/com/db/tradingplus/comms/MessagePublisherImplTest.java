package com.db.tradingplus.comms;

import static org.junit.Assert.assertEquals;

import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.common.system.Registry;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.realm.RealmServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.avalon.framework.activity.Startable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagePublisherImplTest {
    private static RealmServer realm;
    private static nSession session;

    @BeforeClass
    public static void startRealmAndQueues() throws Exception {
        realm = RealmTestSupport.startRealm();
        RealmTestSupport.useRegistry("messaging-registry.xml", realm.getPort());
        ((Startable) Registry.getInstance().lookup("RealmQueueRepository")).start();
        session = RealmTestSupport.connect(realm);
    }

    @AfterClass
    public static void stopRealm() {
        session.close();
        realm.stop();
    }

    @Test
    public void publishesToEachRealmTypeThroughTheRealmQueues() throws Exception {
        String[] publishers = {"LocalPublisher", "ClientsPublisher", "AllPublisher"};
        String[] channels = {"/test/local", "/test/clients", "/test/all"};
        for (int i = 0; i < publishers.length; i++) {
            LinkedBlockingQueue events = RealmTestSupport.subscribe(session, channels[i]);
            MessagePublisher publisher = (MessagePublisher) Registry.getInstance().lookup(publishers[i]);
            publisher.publish("QUOTE", new String[] {"C"}, new String[] {"EURUSD"}, new byte[] {1, 2, 3});

            nConsumeEvent event = (nConsumeEvent) events.poll(10, TimeUnit.SECONDS);
            assertEquals("QUOTE", event.getProperties().getString("msg"));
            assertEquals("EURUSD", event.getProperties().getString("C"));
            assertEquals(3, event.getEventData().length);
            // the local realm is also the client realm, so "local and clients" publishes once
            assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
        }
    }
}
