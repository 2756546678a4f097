/*
 * A chat client for tests built on one NirvanaConnector for a single realm URL. The constructor
 * names the user and channels, then opens sessions with this object as receiver. login publishes a
 * heartbeat carrying the session key, and send encrypts text with that key before publishing. Each
 * message received goes into a queue that next drains with a timeout; waitFor polls any condition.
 */
package com.db.tradingplus.supportchat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.supportchat.common.ChatCipher;
import com.db.tradingplus.supportchat.common.ChatMessage;
import com.db.tradingplus.supportchat.common.ChatMessageFactory;
import com.db.tradingplus.supportchat.common.ChatMessagesReceiver;
import com.db.tradingplus.supportchat.common.EncryptedChatMessage;
import com.db.tradingplus.supportchat.common.NirvanaConnector;
import com.db.tradingplus.supportchat.common.SessionKey;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A chat client as a library user writes it: a NirvanaConnector on one realm, queueing what it receives.
 */
public class ChatTestClient implements ChatMessagesReceiver {
    /**
     * Public so tests can work with the connector directly.
     */
    public final NirvanaConnector connector = new NirvanaConnector();
    /**
     * Filled by the connector's callbacks and drained by the test thread; the blocking queue
     * passes messages between the two.
     */
    private final LinkedBlockingQueue<ChatMessage> received = new LinkedBlockingQueue<ChatMessage>();

    public ChatTestClient(String url) {
        connector.setNirvanaUserName("test-client");
        connector.setInChannelName("/chat/in");
        connector.setOutChannelName("/chat/out");
        connector.setLoginChannelName("/chat/login");
        // The URL serves as both the realm's name and its one address.
        connector.addRealm(url, new String[] {url});
        // Channels must be set before the sessions open.
        connector.initAllNirvanaSessions(this);
    }

    public void login(String sessionId, String user, byte[] key) {
        connector.publishToAllRealms(ChatMessageFactory.createHeartbeatMessage(sessionId, user, new SessionKey(key), true));
    }

    public EncryptedChatMessage send(String sessionId, String user, byte[] key, String text) {
        // A fresh cipher holding only this session's key; the key should match the one sent at
        // login.
        ChatCipher cipher = new ChatCipher();
        cipher.updateSessionKey(sessionId, new SessionKey(key));
        EncryptedChatMessage message = ChatMessageFactory.createEncryptedClientMessage(sessionId, user, text);
        // The message is encrypted before publishing and returned so a test can compare it with
        // what arrives.
        cipher.encrypt(message);
        connector.publishToAllRealms(message);
        return message;
    }

    public ChatMessage next() throws InterruptedException {
        // Waits up to 10 s; a null result fails the test with "nothing received".
        ChatMessage message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing received", message);
        return message;
    }

    public void onMessage(String realmName, String channelName, ChatMessage chatMessage) {
        received.add(chatMessage);
    }

    /**
     * Delivery failures and realm-online notices are ignored.
     */
    public void onDeliveryFailure(String realmName, ChatMessage chatMessage) {
    }

    public void onRealmOnline(String realmName, String channelName) {
    }

    /**
     * Re-checks every 20 ms and fails once 10 s pass; an exception from the condition ends the
     * wait.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
