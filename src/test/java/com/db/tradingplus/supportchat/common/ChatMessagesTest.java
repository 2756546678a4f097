/*
 * Round-trips chat messages through the properties and byte payload they would carry across the
 * realm, then checks the rebuilt fields. Also covers encryption with per-session keys, keeping key
 * bytes out of toString, the ChatUtils helpers and HTML conversion. Failure cases are asserted as
 * RuntimeException.
 */
package com.db.tradingplus.supportchat.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

public class ChatMessagesTest {
    /**
     * Rebuilds a message the way a receiver would: the type comes from the messageType property,
     * and the factory is given the same data and properties.
     */
    private static ChatMessage received(ChatMessage sent) throws Exception {
        Properties properties = sent.getProperties();
        return ChatMessageFactory.createMessage(MessageType.valueOf(properties.getProperty("messageType")), sent.getData(), properties);
    }

    @Test
    public void loginAndBroadcastMessagesRoundTrip() throws Exception {
        SessionKey key = new SessionKey(ChatUtils.generateSessionKey());
        LoginLogoutChatMessage login = ChatMessageFactory.createHeartbeatMessage("s1", "bob", key, true);
        // Flagging makes the copy come back as FLAGGED_LOGIN_LOGOUT.
        login.setFlagged(true);
        login.setAuthorized(true);
        LoginLogoutChatMessage loginCopy = (LoginLogoutChatMessage) received(login);
        assertSame(MessageType.FLAGGED_LOGIN_LOGOUT, loginCopy.getMessageType());
        assertEquals(key, loginCopy.getSessionKey());
        assertEquals("s1", loginCopy.getSessionId());
        assertEquals("bob", loginCopy.getUsername());
        assertTrue(loginCopy.isOnline() && loginCopy.isAuthorized());

        BroadcastChatMessage broadcast = ChatMessageFactory.createBroadcastMessage("bob", "desk", "hello all");
        BroadcastChatMessage broadcastCopy = (BroadcastChatMessage) received(broadcast);
        assertEquals("bob", broadcastCopy.getUserName());
        assertEquals("desk", broadcastCopy.getChannelId());
        assertEquals("hello all", broadcastCopy.getMessage());
        assertEquals(broadcast.getMessageId(), broadcastCopy.getMessageId());
        // The id starts with the user name and a dash, and a second broadcast from the same user
        // gets a different id.
        assertTrue(broadcast.getMessageId().startsWith("bob-"));
        assertNotEquals(broadcast.getMessageId(), ChatMessageFactory.createBroadcastMessage("bob", "desk", "again").getMessageId());

        // A login's payload and properties must not build a BROADCAST message.
        assertThrows(RuntimeException.class, () -> ChatMessageFactory.createMessage(MessageType.BROADCAST, login.getData(), login.getProperties()));
    }

    @Test
    public void encryptedMessagesAndTheirAcksRoundTrip() throws Exception {
        SessionKey key = new SessionKey(ChatUtils.generateSessionKey());
        ChatCipher sender = new ChatCipher();
        sender.updateSessionKey("s1", key);
        // The non-ASCII character makes the choice of encoding matter for the round trip.
        String text = "Fill 5m EUR/USD at 1.2345 \u00e9";
        EncryptedChatMessage message = ChatMessageFactory.createEncryptedClientMessage("s1", "bob", text);
        sender.encrypt(message);
        // The encrypted bytes must differ from the plain text encoded with the message's own
        // encoding.
        assertFalse(Arrays.equals(text.getBytes(message.getEncoding()), message.getMessageBytes()));

        EncryptedChatMessage copy = (EncryptedChatMessage) received(message);
        assertSame(MessageType.MESSAGE_TO_SERVER, copy.getMessageType());
        // The session key travels with the message, which is why a fresh ChatCipher with no stored
        // keys can decrypt the copy.
        assertEquals(key.getSecretKey(), copy.getSessionKey().getSecretKey());
        new ChatCipher().decrypt(copy);
        assertEquals(text, copy.getMessageText());
        assertEquals(message.getMessageId(), copy.getMessageId());
        assertEquals("bob", copy.getUsername());

        // An ack built from the received copy carries the message id and session id back.
        EncryptedChatMessageAck ack = (EncryptedChatMessageAck) received(ChatMessageFactory.createMessageAck(copy));
        assertSame(MessageType.MESSAGE_FROM_SERVER_ACK, ack.getMessageType());
        assertEquals(message.getMessageId(), ack.getMessageId());
        assertEquals("s1", ack.getSessionId());

        // Asking for the key of a session that was never given one throws.
        assertThrows(RuntimeException.class, () -> sender.getSessionKey("s2"));
        // A 31-byte payload must be rejected.
        assertThrows(RuntimeException.class, () -> ChatMessageFactory.createMessage(MessageType.MESSAGE_TO_SERVER, new byte[31], message.getProperties()));
    }

    @Test
    public void theSameTextEncryptsDifferentlyEachTime() throws Exception {
        ChatCipher cipher = new ChatCipher();
        cipher.updateSessionKey("s1", new SessionKey(ChatUtils.generateSessionKey()));
        EncryptedChatMessage first = ChatMessageFactory.createEncryptedClientMessage("s1", "bob", "hello");
        EncryptedChatMessage second = ChatMessageFactory.createEncryptedClientMessage("s1", "bob", "hello");
        cipher.encrypt(first);
        cipher.encrypt(second);
        // Encrypting the same text twice must give different bytes.
        assertFalse(Arrays.equals(first.getMessageBytes(), second.getMessageBytes()));
    }

    @Test
    public void aLoggedLoginShowsNoKeyBytes() throws Exception {
        SessionKey key = new SessionKey(ChatUtils.generateSessionKey());
        String logged = ChatMessageFactory.createHeartbeatMessage("s1", "bob", key, true).toString();
        // Checks that the key, rendered as unsigned hex through BigInteger, does not appear in the
        // logged text.
        assertFalse(logged, logged.contains(new BigInteger(1, key.getKeyBytes()).toString(16)));
    }

    @Test
    public void chatUtilsHelpers() throws Exception {
        // The empty item between two commas is dropped, the inner space is kept, and null gives an
        // empty array.
        assertArrayEquals(new String[] {"a", "b c", "d"}, ChatUtils.parseStringArray("a,b c,,d"));
        assertEquals(0, ChatUtils.parseStringArray(null).length);

        byte[] shortKey = {1, 2, 3, 4, 5, 6, 7, 8};
        // Eight bytes 1..8 become a 32-byte key whose first eight bytes are unchanged. Forty bytes
        // are cut to their first 32, and seven bytes are rejected.
        byte[] key = ChatUtils.create32key(shortKey);
        assertEquals(32, key.length);
        assertArrayEquals(shortKey, Arrays.copyOf(key, 8));
        byte[] longKey = new byte[40];
        longKey[31] = 9;
        assertArrayEquals(Arrays.copyOf(longKey, 32), ChatUtils.create32key(longKey));
        assertThrows(RuntimeException.class, () -> ChatUtils.create32key(new byte[7]));

        Properties properties = new Properties();
        properties.setProperty("messageType", "BROADCAST");
        properties.setProperty("userName", "bob");
        // Converting twice must give back properties equal to the originals.
        assertEquals(properties, ChatUtils.convertProperties(ChatUtils.convertProperties(properties)));
        properties.put("count", Integer.valueOf(1));
        // A non-String value fails with exactly this message.
        assertEquals("property should be a String", assertThrows(RuntimeException.class, () -> ChatUtils.convertProperties(properties)).getMessage());

        String[] urls = {"nsp://a:9000", "nhp://b:80", "nsps://c:9443", "nhps://d:443", "nsp://e:9000"};
        String[] randomized = ChatUtils.randomizeRealmUrls(urls);
        assertEquals(new HashSet<>(Arrays.asList(urls)), new HashSet<>(Arrays.asList(randomized)));
        // The randomized list must keep the same URLs, and its first four must alternate ns and nh
        // prefixes. With three ns and two nh, the fifth is then an ns URL.
        for (int i = 0; i < 4; i++) {
            assertTrue(randomized[i].startsWith(i % 2 == 0 ? "ns" : "nh"));
        }
    }

    @Test
    public void htmlMarkupConverterEscapesTextAndLinksUrls() {
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot;<br>see <a href=\"http://www.example.com/q?x=1&amp;y=2\">"
                + "http://www.example.com/q?x=1&amp;y=2</a> now, not xhttp://www.example.com",
            HtmlMarkupConverter.convertTextToHtml("a <b> & \"c\"\nsee http://www.example.com/q?x=1&y=2 now, not xhttp://www.example.com"));
    }
}
