/*
 * Test helper that opens a plain session to a test realm and collects the events of one channel in
 * a blocking queue. subscribe registers a new queue as the channel's subscriber, and the client
 * library delivers each event through go. Tests read events in arrival order with next, which
 * waits up to ten seconds and then gives null, so a missing event ends the wait instead of
 * hanging.
 */
package com.db.tradingplus;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.realm.RealmServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The events a plain session on the realm receives from one channel.
 */
public class ChannelEvents extends LinkedBlockingQueue<nConsumeEvent> implements nEventListener {
    public static nSession session(RealmServer realm) throws Exception {
        // Connects as user "test" with no reconnect handler.
        nSession session = nSessionFactory.create(new nSessionAttributes(new String[] {RealmTestSupport.url(realm)}), null, "test");
        session.init();
        return session;
    }

    public static ChannelEvents subscribe(nSession session, String channel) throws Exception {
        nChannelAttributes attributes = new nChannelAttributes();
        attributes.setName(channel);
        ChannelEvents events = new ChannelEvents();
        session.findChannel(attributes).addSubscriber(events);
        return events;
    }

    public void go(nConsumeEvent event) {
        // add on this unbounded queue never blocks, so the delivering thread is not held up.
        add(event);
    }

    /** The next event, or null after ten seconds. */
    public nConsumeEvent next() throws InterruptedException {
        return poll(10, TimeUnit.SECONDS);
    }
}
