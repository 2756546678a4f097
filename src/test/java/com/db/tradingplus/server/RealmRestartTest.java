/*
 * Starts a realm and a server on it, then replaces the realm with a new RealmServer on the same
 * port. It checks that the server's alert publishing and error-log channel work again afterwards.
 * A root-logger appender collects messages containing "reconnected", and the test waits for two of
 * them before subscribing. An alert reported through AlertService must then arrive on the TEST
 * alert channel with its message intact. An error logged through LogFactory must arrive on
 * /test/log/error with M starting "TEST:ERROR".
 */
package com.db.tradingplus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.ChannelEvents;
import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.common.comms.callwrapper.Utils;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.server.domain.Alert;
import com.db.tradingplus.server.domain.AuditEventType;
import com.db.tradingplus.server.services.alert.AlertService;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.realm.RealmServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * A server started by Main goes on alerting and monitoring its log when the realm stand-in is
 * stopped and started again on the same port.
 */
public class RealmRestartTest {
    @Test
    public void alertsAndErrorLogEventsReachTheRestartedRealm() throws Exception {
        RealmServer realm = RealmTestSupport.startRealm();
        RealmTestSupport.startServer(realm);
        // A blocking queue, because the appender is called from whatever threads log while the
        // test waits on poll.
        final BlockingQueue<String> reconnects = new LinkedBlockingQueue<String>();
        // Attached to the root logger so messages from any logger reach it; it is never removed.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getRenderedMessage().contains("reconnected")) {
                    reconnects.add(event.getRenderedMessage());
                }
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });

        // The port is read before stopping, so the new realm listens where the server's sessions
        // reconnect.
        int port = realm.getPort();
        realm.stop();
        realm = new RealmServer(port);
        realm.start();
        try {
            // the ISG alert publisher and the log monitor each say so once their session is back
            assertNotNull(reconnects.poll(10, TimeUnit.SECONDS));
            assertNotNull(reconnects.poll(10, TimeUnit.SECONDS));
            nSession session = ChannelEvents.session(realm);
            ChannelEvents alerts = ChannelEvents.subscribe(session, ChannelNameFactory.createISGAlertChannel("TEST"));
            AlertService.getInstance().reportError(AuditEventType.SYSTEM_ERROR, "disk full", "id1", "user1", "TEST");
            // The event data is a serialised Alert, read back with Utils.fromByteArray.
            assertEquals("disk full", ((Alert) Utils.fromByteArray(alerts.next().getEventData())).getMessage());

            ChannelEvents errors = ChannelEvents.subscribe(session, "/test/log/error");
            LogFactory.getLog(RealmRestartTest.class).error("boom");
            String message = errors.next().getProperties().getString("M");
            assertTrue(message, message.startsWith("TEST:ERROR") && message.contains("boom"));
            session.close();
        } finally {
            // The finally block stops the new realm even when an assertion fails.
            realm.stop();
        }
    }
}
