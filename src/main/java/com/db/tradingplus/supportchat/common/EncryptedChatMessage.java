/*
 * Holds one encrypted chat message and converts it to and from a transport form made of a byte
 * payload plus a Properties header. getData writes the session key bytes followed by the encrypted
 * message bytes. setDataAndProperties reverses this by taking a fixed 32-byte key prefix, so the
 * two only line up when the session key is 32 bytes long. The header carries direction, ids, user,
 * encoding and timestamp; messageText, channel, realm and event id travel in neither part and are
 * set separately.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.util.Stringifier;

import java.io.IOException;
import java.util.Properties;

public class EncryptedChatMessage implements ChatMessage {
    private String messageText;
    private SessionKey sessionKey;
    private String messageId;
    private String encoding;
    private String sessionId;
    private String username;
    private boolean directionFromServer;
    private long timestamp;
    /**
     * Holds the encrypted body only; the key prefix is not part of it.
     */
    private byte messageBytes[];
    private String channelName;
    private String realmName;
    private long eventId;

    /**
     * Requires sessionKey and messageBytes to be set. Example: a 32-byte key and 100 message bytes
     * give a 132-byte array with the message starting at index 32.
     */
    public byte[] getData() throws IOException {
        byte[] keyBytes = sessionKey.getKeyBytes();
        byte[] data = new byte[keyBytes.length + messageBytes.length];
        System.arraycopy(keyBytes, 0, data, 0, keyBytes.length);
        System.arraycopy(messageBytes, 0, data, keyBytes.length, messageBytes.length);
        return data;
    }

    /**
     * Properties, as a Hashtable, rejects null values, so sessionId, username, messageId and
     * encoding must all be non-null or put throws NullPointerException.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        if (directionFromServer) {
            properties.put("messageType", MessageType.MESSAGE_FROM_SERVER.getName());
        } else {
            properties.put("messageType", MessageType.MESSAGE_TO_SERVER.getName());
        }
        properties.put("sessionId", sessionId);
        properties.put("username", username);
        properties.put("messageId", messageId);
        properties.put("encoding", encoding);
        properties.put("timestamp", String.valueOf(timestamp));

        return properties;
    }

    /**
     * Throws RuntimeException when messageType is absent, when it names a type other than the two
     * message directions, or when data is under 32 bytes.
     */
    public void setDataAndProperties(byte data[], Properties properties) throws IOException {
        String messageTypeStr = properties.getProperty("messageType");
        if (messageTypeStr != null) {
            MessageType messageType = MessageType.valueOf(messageTypeStr);
            if (messageType == MessageType.MESSAGE_FROM_SERVER) {
                directionFromServer = true;
            } else if (messageType == MessageType.MESSAGE_TO_SERVER) {
                directionFromServer = false;
            } else {
                throw new RuntimeException("Invalid message type: " + messageTypeStr);
            }

            if (data.length < 32) {
                throw new RuntimeException("Data bytes array is too small: " + data.length);
            }

            // Example: 40 bytes of data give a 32-byte key and an 8-byte message, and exactly 32
            // bytes give an empty message.
            byte[] keyBytes = new byte[32];
            System.arraycopy(data, 0, keyBytes, 0, keyBytes.length);
            messageBytes = new byte[data.length - keyBytes.length];
            System.arraycopy(data, keyBytes.length, messageBytes, 0, messageBytes.length);
            sessionKey = new SessionKey(keyBytes);

            username = properties.getProperty("username");
            sessionId = properties.getProperty("sessionId");
            messageId = properties.getProperty("messageId");

            encoding = properties.getProperty("encoding");
            // The received timestamp property is ignored; the time of decoding is stored instead.
            timestamp = System.currentTimeMillis();
        } else {
            throw new RuntimeException("Message Type is not set");
        }
    }

    public MessageType getMessageType() {
        if (directionFromServer) {
            return MessageType.MESSAGE_FROM_SERVER;
        } else {
            return MessageType.MESSAGE_TO_SERVER;
        }
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public SessionKey getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(SessionKey sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isDirectionFromServer() {
        return directionFromServer;
    }

    public void setDirectionFromServer(boolean directionFromServer) {
        this.directionFromServer = directionFromServer;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public byte[] getMessageBytes() {
        return messageBytes;
    }

    public void setMessageBytes(byte[] messageBytes) {
        this.messageBytes = messageBytes;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Includes messageText and the session key's own string form, but not the message bytes.
     */
    public String toString() {
        Stringifier stringifier = new Stringifier(this);

        stringifier.add("sessionId", sessionId);
        stringifier.add("username", username);
        stringifier.add("messageId", messageId);
        stringifier.add("sessionKey", sessionKey);
        stringifier.add("encoding", encoding);
        stringifier.add("messageText", messageText);

        return stringifier.toString();
    }
}
