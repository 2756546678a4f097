/*
 * Tests the login republisher against one realm that is started once for the whole class. Setup
 * loads the registry, starts the republisher taken from it, and subscribes a chat test client to
 * the login channel from event id 0. A separate observer session reads the stored login channel
 * directly. The audit logger is routed into a queue so tests can poll its rendered lines. All
 * tests share the realm, client, republisher cache and audit queue, so each test uses its own
 * session ids and the helpers skip logins that belong to other sessions.
 */
package com.db.tradingplus.supportchat;

import static com.db.tradingplus.supportchat.ChatTestClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.domain.Session;
import com.db.tradingplus.server.services.session.SessionRepositoryCache;
import com.db.tradingplus.supportchat.common.ChatMessageFactory;
import com.db.tradingplus.supportchat.common.ChatUtils;
import com.db.tradingplus.supportchat.common.LoginLogoutChatMessage;
import com.db.tradingplus.supportchat.common.SessionKey;
import com.db.tradingplus.supportchat.services.LoginRepublisher;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.realm.RealmServer;

import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginRepublisherTest {
    /**
     * Filled by the appender attached in setup. It is static and shared, so a record that one test
     * does not poll is what the next poll returns.
     */
    private static final LinkedBlockingQueue<String> audits = new LinkedBlockingQueue<String>();
    private static RealmServer realm;
    private static LoginRepublisher republisher;
    private static ChatTestClient client;
    private static nSession observer;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        // Gives the run a fresh temporary home directory, so anything written under user.home goes
        // there.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        realm = RealmTestSupport.startRealm();
        // Loads chat-registry.xml with this realm's port into the registry that the lookups below
        // read.
        RealmTestSupport.useRegistry("chat-registry.xml", realm.getPort());
        Logger audit = Logger.getLogger("audit");
        audit.setLevel(Level.INFO);
        // With additivity off, audit records go only to the queue appender and not also to parent
        // appenders.
        audit.setAdditivity(false);
        audit.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                // The rendered message is the formatted text, which the tests match with endsWith.
                audits.add(event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });
        republisher = (LoginRepublisher) Registry.getInstance().lookup("LoginRepublisher");
        republisher.start();
        client = new ChatTestClient(RealmTestSupport.url(realm));
        // Starting at event id 0 replays stored logins as well as new ones. This is why
        // flaggedLogin must skip messages for other sessions.
        client.connector.addLoginChannelSubscriberToAllRealms(0);
        // Used only by firstStoredLoginId to read what the login channel still stores.
        observer = nSessionFactory.create(new nSessionAttributes(new String[] {RealmTestSupport.url(realm)}), null, "test");
        observer.init();
    }

    @AfterClass
    public static void stopRealm() {
        realm.stop();
    }

    private static Session session(String user) {
        SessionRepositoryCache cache = (SessionRepositoryCache) Registry.getInstance().lookup("SessionRepositoryCache");
        return cache.findOrCreateSessionByUserPK(UserPK.valueOf(user, "DBAG"));
    }

    private static LoginLogoutChatMessage flaggedLogin(String sessionId) throws Exception {
        // Discards messages until one arrives for the wanted session, such as replays from earlier
        // tests. It blocks for as long as client.next() does when none ever matches.
        while (true) {
            // The cast assumes this client receives only login/logout messages; any other type
            // throws ClassCastException.
            LoginLogoutChatMessage login = (LoginLogoutChatMessage) client.next();
            if (login.getSessionId().equals(sessionId)) {
                assertTrue(login.isFlagged());
                return login;
            }
        }
    }

    private static long cachedEventId(String sessionId) {
        // Returns the event id of the first cached entry for the session, or -1 when the
        // republisher holds none. The expiry test relies on that -1.
        LoginLogoutChatMessage[] logins = republisher.getAllLoginLogouts();
        for (int i = 0; i < logins.length; i++) {
            if (logins[i].getSessionId().equals(sessionId)) {
                return logins[i].getEventId();
            }
        }
        return -1;
    }

    private static long firstStoredLoginId(String sessionId) throws Exception {
        nChannelAttributes attributes = new nChannelAttributes();
        attributes.setName("/chat/login");
        nChannel channel = observer.findChannel(attributes);
        LinkedBlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
        nEventListener listener = events::add;
        // The selector limits delivery to one session, and eid 0 replays its stored events from
        // the start. The first event polled is therefore the oldest login still stored for that
        // session.
        channel.addSubscriber(listener, "sessionId='" + sessionId + "'", 0);
        // If nothing arrives within 10 seconds, event is null and getEventID below throws
        // NullPointerException.
        nConsumeEvent event = events.poll(10, TimeUnit.SECONDS);
        // The listener is removed on every call, so repeated calls from waitFor do not pile up
        // subscribers.
        channel.removeSubscriber(listener);
        return event.getEventID();
    }

    @Test
    public void republishesLoginsFlaggedWithTheirAuthorizationAndAuditsMessages() throws Exception {
        // Every chat user below logs in with this key. Alice's server session uses the same key,
        // bob's session has a different key, and carol has no server session.
        byte[] key = ChatUtils.generateSessionKey();
        session("alice").login(key);
        session("bob").login(ChatUtils.generateSessionKey());
        String[] users = {"alice", "bob", "carol"};
        for (int i = 0; i < users.length; i++) {
            client.login("s-" + users[i], users[i], key);
            final LoginLogoutChatMessage login = flaggedLogin("s-" + users[i]);
            // Only alice (i == 0) is authorized, because only her server session key matches the
            // key used to log in.
            assertEquals(users[i], i == 0, login.isAuthorized());
            // Sends the message only once the republisher has cached this exact login event.
            waitFor(() -> cachedEventId(login.getSessionId()) == login.getEventId());
            client.send("s-" + users[i], users[i], key, "hello from " + users[i]);
            // For example, i = 1 gives "[not-authorized] bob", and i = 0 gives plain "alice".
            String user = (i == 0 ? "" : "[not-authorized] ") + users[i];
            String record = audits.poll(10, TimeUnit.SECONDS);
            assertTrue(record, record.endsWith("type=MESSAGE_TO_SERVER user=" + user + " node=DBAG: hello from " + users[i]));
        }
        // Broadcasts are audited under type BROADCAST:<channel>, here BROADCAST:desk for user
        // operator.
        client.connector.publishToAllRealms(ChatMessageFactory.createBroadcastMessage("operator", "desk", "closing"));
        String record = audits.poll(10, TimeUnit.SECONDS);
        assertTrue(record, record.endsWith("type=BROADCAST:desk user=operator node=DBAG: closing"));
    }

    @Test
    public void aLogoutReplacesTheCachedLoginAndIsRepublished() throws Exception {
        byte[] key = ChatUtils.generateSessionKey();
        client.login("s-dave", "dave", key);
        final LoginLogoutChatMessage login = flaggedLogin("s-dave");
        waitFor(() -> cachedEventId("s-dave") == login.getEventId());
        // A heartbeat with online false acts as the logout for s-dave.
        client.connector.publishToAllRealms(ChatMessageFactory.createHeartbeatMessage("s-dave", "dave", new SessionKey(key), false));
        // The cached entry for s-dave moves to the logout's event id.
        waitFor(() -> cachedEventId("s-dave") != login.getEventId());
        // Republishing the cached logout makes it reach the client flagged, with isOnline false.
        republisher.checkLogins();
        assertFalse(flaggedLogin("s-dave").isOnline());
    }

    @Test
    public void checkLoginsRepublishesAChangedAuthorizationPurgesTheReplacedLoginAndExpiresOldLogins() throws Exception {
        byte[] key = ChatUtils.generateSessionKey();
        client.login("s-erin", "erin", key);
        final LoginLogoutChatMessage first = flaggedLogin("s-erin");
        // Erin has no server session yet, so the first login is not authorized.
        assertFalse(first.isAuthorized());
        waitFor(() -> cachedEventId("s-erin") == first.getEventId());

        // The server session now holds the same key, so the next checkLogins sees a changed
        // authorization and republishes the login.
        session("erin").login(key);
        republisher.checkLogins();
        final LoginLogoutChatMessage second = flaggedLogin("s-erin");
        assertTrue(second.isAuthorized());
        // The oldest stored login becoming the second one shows that the first was purged from the
        // channel.
        waitFor(() -> firstStoredLoginId("s-erin") == second.getEventId());

        waitFor(() -> cachedEventId("s-erin") == second.getEventId());
        // The pause lets the cached login grow old enough for the next checkLogins to drop it,
        // which leaves cachedEventId at -1.
        Thread.sleep(1000);
        republisher.checkLogins();
        assertEquals(-1, cachedEventId("s-erin"));
    }
}
