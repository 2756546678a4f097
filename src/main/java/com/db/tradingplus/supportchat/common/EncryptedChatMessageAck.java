/*
 * Acknowledges a chat message with an empty payload, identifying it only through the sessionId and
 * messageId header entries. The direction flag picks between the two acknowledgement types on the
 * sending side, in getProperties and getMessageType, and on the receiving side, in
 * setDataAndProperties. Channel, realm and event id are not part of the transport form.
 */
package com.db.tradingplus.supportchat.common;

import java.io.IOException;
import java.util.Properties;

public class EncryptedChatMessageAck implements ChatMessage {
    private String sessionId;
    private String messageId;
    private boolean directionFromServer;
    private long timestamp;
    private String channelName;
    private String realmName;
    private long eventId;

    /**
     * Always empty, since all the content of an acknowledgement is in the properties.
     */
    public byte[] getData() throws IOException {
        return new byte[0];
    }

    /**
     * sessionId and messageId must be non-null, because Properties, as a Hashtable, throws
     * NullPointerException on null values.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        if (directionFromServer) {
            properties.put("messageType", MessageType.MESSAGE_FROM_SERVER_ACK.getName());
        } else {
            properties.put("messageType", MessageType.MESSAGE_TO_SERVER_ACK.getName());
        }
        properties.put("sessionId", sessionId);
        properties.put("messageId", messageId);
        properties.put("timestamp", String.valueOf(timestamp));

        return properties;
    }

    /**
     * The data bytes are not read. A missing messageType, or one that is not an acknowledgement
     * type, throws RuntimeException, and the sender's timestamp is replaced by the time of
     * decoding.
     */
    public void setDataAndProperties(byte data[], Properties properties) throws IOException {
        String messageTypeStr = properties.getProperty("messageType");
        if (messageTypeStr != null) {
            MessageType messageType = MessageType.valueOf(messageTypeStr);
            setMessageType(messageType);

            sessionId = properties.getProperty("sessionId");
            messageId = properties.getProperty("messageId");
            timestamp = System.currentTimeMillis();
        } else {
            throw new RuntimeException("Message Type is not set");
        }
    }

    public MessageType getMessageType() {
        if (directionFromServer) {
            return MessageType.MESSAGE_FROM_SERVER_ACK;
        } else {
            return MessageType.MESSAGE_TO_SERVER_ACK;
        }
    }

    /**
     * Accepts only the two acknowledgement types; plain message types are rejected here even
     * though they share the messageType property.
     */
    private void setMessageType(MessageType messageType) {
        if (messageType.equals(MessageType.MESSAGE_FROM_SERVER_ACK)) {
            directionFromServer = true;
        } else if (messageType.equals(MessageType.MESSAGE_TO_SERVER_ACK)) {
            directionFromServer = false;
        } else {
            throw new RuntimeException("Incorect message type: " + messageType);
        }
    }

    public boolean isDirectionFromServer() {
        return directionFromServer;
    }

    public void setDirectionFromServer(boolean directionFromServer) {
        this.directionFromServer = directionFromServer;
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
     * Lists only the two ids, which are what pair an acknowledgement with its message.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer(getClass().getName());
        buff.append("[")
           .append("sessionId=").append(sessionId)
           .append(", messageId=").append(messageId)
           .append("]");
        return buff.toString();
    }
}
