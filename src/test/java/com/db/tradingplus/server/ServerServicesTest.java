/*
 * Starts a realm and a server on it once for the class, and shares one session for subscribing to
 * channels. It checks that admin views are exposed as MBeans on the platform MBean server. It also
 * checks that alerts are audited, published once and throttled on repeat. An error logged through
 * LogFactory must reach the /test/log/error channel while info messages do not.
 */
package com.db.tradingplus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.ChannelEvents;
import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.common.comms.callwrapper.Utils;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.server.domain.Alert;
import com.db.tradingplus.server.domain.AuditEventType;
import com.db.tradingplus.server.services.alert.AlertService;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.realm.RealmServer;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services of a server started by Main on the realm stand-in.
 */
public class ServerServicesTest {
    private static RealmServer realm;
    private static nSession session;

    @BeforeClass
    public static void startServer() throws Exception {
        realm = RealmTestSupport.startRealm();
        RealmTestSupport.startServer(realm);
        session = ChannelEvents.session(realm);
    }

    @AfterClass
    public static void stopRealm() {
        session.close();
        realm.stop();
    }

    @Test
    public void adminViewsAreReadThroughTheMBeanServer() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // TotalMemory is read as a string, which must end in "M".
        assertTrue(((String) server.getAttribute(new ObjectName("tradingplus:name=SystemService"), "TotalMemory")).endsWith("M"));
        // The thread pool's maximum is read through the MBean server and must be 4.
        assertEquals(4, server.getAttribute(new ObjectName("tradingplus:name=ThreadPool"), "MaxThreadCount"));
        String[] aliases = (String[]) server.getAttribute(new ObjectName("tradingplus:name=ServiceAliaser"), "Aliases");
        assertEquals("Chat --> NullService", aliases[0]);
        // Invokes lookupService with one String argument; the signature array names that
        // parameter's type.
        String found = (String) server.invoke(new ObjectName("tradingplus:name=Registry"), "lookupService",
                                              new Object[] {"SystemService"}, new String[] {"java.lang.String"});
        assertEquals("Loaded com.db.tradingplus.server.services.system.SystemService", found);
    }

    @Test
    public void showThreadsListsANestedGroupOnce() throws Exception {
        // An "inner" group nested in an "outer" group shows that showThreads lists a nested group
        // once and does not repeat it under its parent.
        ThreadGroup inner = new ThreadGroup(new ThreadGroup("outer"), "inner");
        String threads = (String) ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("tradingplus:name=SystemService"), "showThreads", null, null);
        // Splitting around "[inner]" gives one more piece than there are occurrences; for example,
        // "x[inner]y" gives 2 pieces, which counts as 1.
        assertEquals(threads, 1, threads.split("\\[" + inner.getName() + "\\]").length - 1);
        // Destroying the empty outer group also destroys its empty subgroup.
        inner.getParent().destroy();
    }

    @Test
    public void alertIsAuditedPublishedAndThrottled() throws Exception {
        final List<String> audits = new ArrayList<String>();
        // Collects each message logged to the "audit" logger; the appender stays attached after
        // the test.
        Logger.getLogger("audit").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                audits.add(event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });
        ChannelEvents events = ChannelEvents.subscribe(session, ChannelNameFactory.createISGAlertChannel("TEST"));

        // The first report must give one event with msg "alert", an Alert payload carrying the
        // message, and one audit line.
        AlertService.getInstance().reportError(AuditEventType.SYSTEM_ERROR, "disk full", "id1", "user1", "TEST");
        nConsumeEvent event = events.next();
        assertEquals("alert", event.getProperties().getString("msg"));
        assertEquals("disk full", ((Alert) Utils.fromByteArray(event.getEventData())).getMessage());
        assertEquals(1, audits.size());
        assertTrue(audits.get(0), audits.get(0).contains("disk full"));

        // a repeat is throttled; a type that is not alerted to ISG is audited only
        AlertService.getInstance().reportError(AuditEventType.SYSTEM_ERROR, "disk full", "id1", "user1", "TEST");
        AlertService.getInstance().reportError(AuditEventType.CHAT_MESSAGE, "hello", "id2", "user1", "TEST");
        // Neither the repeat nor the chat message is published within 500 ms. The audit list grows
        // only by the chat message, so the throttled repeat is not audited again either.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(2, audits.size());
        assertTrue(audits.get(1), audits.get(1).contains("hello"));
    }

    @Test
    public void errorLogEventReachesItsChannel() throws Exception {
        ChannelEvents events = ChannelEvents.subscribe(session, "/test/log/error");
        // The info line must not reach the channel; only the error arrives, with L set to this
        // class's logger name.
        LogFactory.getLog(ServerServicesTest.class).info("not monitored");
        LogFactory.getLog(ServerServicesTest.class).error("boom");

        nConsumeEvent event = events.next();
        assertEquals(ServerServicesTest.class.getName(), event.getProperties().getString("L"));
        assertTrue(event.getProperties().getString("M"), event.getProperties().getString("M").startsWith("TEST:ERROR"));
        assertTrue(event.getProperties().getString("M"), event.getProperties().getString("M").contains("boom"));
        // No second event within 300 ms, so the info message was not published.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }
}
