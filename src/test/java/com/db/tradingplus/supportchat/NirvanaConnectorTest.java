/*
 * Checks that a published chat message is stored, is replayed to a late subscriber starting from a
 * given event id, and is then acknowledged. One client publishes while no receiver exists, so its
 * message stays pending. A second client with acks enabled replays the in channel from the last
 * stored id. The first client's pending map then drains to zero.
 */
package com.db.tradingplus.supportchat;

import static com.db.tradingplus.supportchat.ChatTestClient.waitFor;
import static org.junit.Assert.assertEquals;

import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.supportchat.common.ChatCipher;
import com.db.tradingplus.supportchat.common.ChatUtils;
import com.db.tradingplus.supportchat.common.EncryptedChatMessage;
import com.db.tradingplus.supportchat.common.MessagingSession;
import com.zalvavio.nirvana.realm.RealmServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class NirvanaConnectorTest {

    /**
     * Reads the private acknowledgingMessages map by reflection, while holding the session's
     * monitor. Its size is the number of sent messages still waiting for an ack.
     */
    private static int unacknowledged(MessagingSession session) throws Exception {
        Field field = MessagingSession.class.getDeclaredField("acknowledgingMessages");
        field.setAccessible(true);
        synchronized (session) {
            return ((Map) field.get(session)).size();
        }
    }

    @Test
    public void publishesReplaysFromAStartingIdAndAcknowledges() throws Exception {
        RealmServer realm = RealmTestSupport.startRealm();
        String url = RealmTestSupport.url(realm);
        ChatTestClient client = new ChatTestClient(url);
        client.connector.addOutChannelSubscriberToAllRealms(0);
        byte[] key = ChatUtils.generateSessionKey();
        client.login("s1", "alice", key);
        EncryptedChatMessage sent = client.send("s1", "alice", key, "hello");
        final MessagingSession session = client.connector.getSessionByRealm(url);
        // Exactly one message is pending before any receiver subscribes.
        waitFor(() -> unacknowledged(session) == 1);

        ChatTestClient server = new ChatTestClient(url);
        server.connector.setAckEnabled(true);
        // getLastEID returns the newest stored id, which is the message just sent, so the replay
        // starts exactly at it.
        server.connector.addInChannelSubscriberToAllRealms(session.getChannel("/chat/in").getLastEID());
        EncryptedChatMessage received = (EncryptedChatMessage) server.next();
        new ChatCipher().decrypt(received);
        assertEquals(sent.getMessageId(), received.getMessageId());
        assertEquals("hello", received.getMessageText());
        // The receiver's ack removes the pending entry.
        waitFor(() -> unacknowledged(session) == 0);
        realm.stop();
    }
}
