package com.db.tradingplus.supportchat.common;

import java.io.IOException;
import java.util.Properties;

/**
 * This factory is responsible for creating instances of {@link ChatMessage}.
 * 
 * <p>
 * Throughout lifetime of this class all messages are receiving a unique id based on the
 * milliseconds of time when this class startup and sequential index of the message class.
 * </p>
 */
public class ChatMessageFactory
{
    /**
     * A single counter for all message types, advanced only inside the synchronized
     * generateMessageId.
     */
    private static long messageIndex = 0;
    
    /**
     * Set from the clock when the first message id is generated, not when the class loads.
     */
    private static String startupId = null;
    
    public static ChatMessage createMessage(final MessageType messageType, 
            final byte[] data, final Properties properties) throws IOException
    {
        final ChatMessage chatMessage;        
         
        // LOGIN_LOGOUT and FLAGGED_LOGIN_LOGOUT share a class, as does each FROM/TO pair. Any
        // other type throws.
        if (messageType.equals(MessageType.BROADCAST))
        {
            chatMessage = new BroadcastChatMessage();
        }        
        else if (messageType.equals(MessageType.LOGIN_LOGOUT) || messageType.equals(MessageType.FLAGGED_LOGIN_LOGOUT))
        {
            chatMessage = new LoginLogoutChatMessage();
        }
        else if (messageType.equals(MessageType.MESSAGE_FROM_SERVER) 
                || messageType.equals(MessageType.MESSAGE_TO_SERVER))
        {
            chatMessage = new EncryptedChatMessage();
        }
        else if (messageType.equals(MessageType.MESSAGE_FROM_SERVER_ACK) 
                || messageType.equals(MessageType.MESSAGE_TO_SERVER_ACK))
        {
            chatMessage = new EncryptedChatMessageAck();
        }
        else
        {
            throw new RuntimeException("Message type is not supported: " + messageType);
        }
        
        // Any exception from parsing the data or properties propagates, and no message is
        // returned.
        chatMessage.setDataAndProperties(data, properties);
        
        return chatMessage;
    }
    
    public static EncryptedChatMessageAck createMessageAck(final EncryptedChatMessage originalChatMessage)
    {
        EncryptedChatMessageAck chatMessageAck = new EncryptedChatMessageAck();
        chatMessageAck.setSessionId(originalChatMessage.getSessionId());
        chatMessageAck.setMessageId(originalChatMessage.getMessageId());
        // The ack travels in the opposite direction to the message it acknowledges and reuses its
        // messageId.
        chatMessageAck.setDirectionFromServer(!originalChatMessage.isDirectionFromServer());
        // The ack's timestamp is the time it was created, not the original message's time.
        chatMessageAck.setTimestamp(System.currentTimeMillis());
        return chatMessageAck;
    }
    
    /**
     * Creates new broadcast message. 
     * 
     * @param userName The name of user who sent this message.
     * @param channelId The channel id.
     * @param message The message text.
     * @return The broadcast messages.
     */
    public static BroadcastChatMessage createBroadcastMessage(
            final String userName, final String channelId, final String message)
    {
        BroadcastChatMessage chatMessage = new BroadcastChatMessage();
        chatMessage.setUserName(userName);
        chatMessage.setChannelId(channelId);
        chatMessage.setMessage(message);
        
        // Broadcast ids use the userName as prefix, for example "user1-<startup millis>-0".
        // Encrypted messages use the sessionId instead.
        String messageId = generateMessageId(userName);
        
        chatMessage.setMessageId(messageId);
                
        chatMessage.setTimestamp(System.currentTimeMillis());
        
        return chatMessage;
    }
    
    /**
     * Creates new encrypted message.
     * 
     * @param userName The name of user who sent this message.
     * @param messageText The message text.
     * @return The encrypted message.
     */
    public static EncryptedChatMessage createEncryptedMessage(
            final boolean directionFromServer, final String userName, final String sessionId, final String messageText)
    {
        EncryptedChatMessage chatMessage = new EncryptedChatMessage();
        chatMessage.setSessionId(sessionId);
        chatMessage.setUsername(userName);
        // Uses the sender's system encoding, and the receiver decodes with the encoding the
        // message carries.
        chatMessage.setEncoding(ChatUtils.getDefaultSystemEncoding());
        
        String messageId = generateMessageId(sessionId);
        
        chatMessage.setMessageId(messageId);
        
        chatMessage.setDirectionFromServer(directionFromServer);
        // Stored as plain text here; ChatCipher.encrypt fills the message bytes.
        chatMessage.setMessageText(messageText);
        chatMessage.setTimestamp(System.currentTimeMillis());
        
        return chatMessage;
    }

    /**
     * Creates new encrypted message from client to server.
     * 
     * @param userName The name of user who sent this message.
     * @param messageText The message text.
     * @return The encrypted message.
     */
    public static EncryptedChatMessage createEncryptedClientMessage(
            String sessionId, String userName, String messageText)
    {
        // The client variant takes sessionId first and the server variant takes userName first.
        // Both forward in the order (direction, userName, sessionId, text).
        return createEncryptedMessage(
                false, userName, sessionId, messageText);
    }
    
    /**
     * Creates new encrypted message from server to client.
     * 
     * @param userName The name of user who sent this message.
     * @param messageText The message text.
     * @return The encrypted message.
     */
    public static EncryptedChatMessage createEncryptedServerMessage(
            final String userName, final String sessionId, final String messageText)
    {
        return createEncryptedMessage(
                true, userName, sessionId, messageText);
    }
    
    /**
     * Creates new heartbeat message.
     * 
     * @param userName The name of user who sent this message.
     * @param sessionKey - The SessionKey 
     * @param online The user online status.
     * @return The heartbeat message.
     */
    public static LoginLogoutChatMessage createHeartbeatMessage(
            final String sessionId, final String userName, final SessionKey sessionKey, final boolean online)
    {
        LoginLogoutChatMessage chatMessage = new LoginLogoutChatMessage();
        chatMessage.setSessionId(sessionId);
        chatMessage.setUsername(userName);
        chatMessage.setSessionKey(sessionKey);
        chatMessage.setOnline(online);
        chatMessage.setTimestamp(System.currentTimeMillis());
        return chatMessage;
    }
        
    /**
     * Synchronized so that concurrent callers never receive the same index.
     */
    private static synchronized String generateMessageId(String messagePrefix)
    {
        StringBuffer messageId = new StringBuffer(32);
        messageId.append(messagePrefix);
        messageId.append("-");
        messageId.append(getStartupId());
        messageId.append("-");
        messageId.append(messageIndex++);        
        return messageId.toString();
    }

    /**
     * Called only from the synchronized generateMessageId, so startupId is assigned once.
     */
    private static String getStartupId()
    {
        if (startupId == null)
        {
            startupId = String.valueOf(System.currentTimeMillis());
        }
        return startupId;
    }
}
