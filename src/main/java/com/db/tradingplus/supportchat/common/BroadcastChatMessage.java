/*
 * Carries a broadcast chat message whose content travels entirely as Properties: getData returns
 * an empty array, getProperties writes the type tag, channel id, text, sender, message id and
 * timestamp, and setDataAndProperties reads them back. The realm name, channel name and event id
 * are set separately and never enter the properties, so they do not survive a round trip through
 * those two methods.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.util.Stringifier;

import java.io.IOException;
import java.util.Properties;

/**
 * Broadcast message sent by a client or by the server to the other parties.
 */
public class BroadcastChatMessage implements ChatMessage
{
    private String realmName;

    private String channelName;
    
    // Event id
    private long eventId;
    
    private String channelId;

    private String userName;

    private String message;

    private String messageId;

    /**
     * Milliseconds since the epoch; set by the factory or by setTimestamp on the sending side, and
     * replaced with the local clock on receipt by setDataAndProperties.
     */
    private long timestamp;

    public byte[] getData() throws IOException
    {
        return new byte[0];
    }

    public Properties getProperties()
    {
        // Properties extends Hashtable, so a null value makes put throw NullPointerException;
        // channel id, message, user name and message id must all be non-null before this is
        // called.
        final Properties properties = new Properties();
        properties.put("messageType", MessageType.BROADCAST.getName());
        properties.put("channelId", channelId);
        properties.put("message", message);
        properties.put("userName", userName);
        properties.put("messageId", messageId);
        properties.put("timestamp", String.valueOf(timestamp));
        return properties;
    }
    
    /**
     * The data argument is not read, matching the empty array from getData; only the properties
     * carry content.
     */
    public void setDataAndProperties(final byte[] data, final Properties properties) throws IOException
    {
        final String messageType = properties.getProperty("messageType");
        if (messageType != null)
        {
            // A properties set tagged with any other type is rejected before any field is
            // overwritten.
            if (MessageType.valueOf(messageType) != MessageType.BROADCAST)
            {
                throw new RuntimeException("Invalid message type: " + messageType);
            }
            
            this.channelId = properties.getProperty("channelId");
            this.userName = properties.getProperty("userName");
            this.message = properties.getProperty("message");
            this.messageId = properties.getProperty("messageId");         
            // The sender's timestamp property is not read back; the receiver stamps the message
            // with its own arrival time.
            this.timestamp = System.currentTimeMillis();
        }
        else
        {
            throw new RuntimeException("Message Type is not set");
        }
    }

    public String getChannelId()
    {
        return channelId;
    }

    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(final String userName)
    {
        this.userName = userName;
    }

    public void setChannelId(final String channelId)
    {
        this.channelId = channelId;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(final String message)
    {
        this.message = message;
    }

    public MessageType getMessageType()
    {
        return MessageType.BROADCAST;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(final String messageId)
    {
        this.messageId = messageId;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(final long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getChannelName()
    {
        return channelName;
    }

    public String getRealmName()
    {
        return realmName;
    }

    public void setRealmName(final String realmName)
    {
        this.realmName = realmName;
    }

    public void setChannelName(final String channelName)
    {
        this.channelName = channelName;
    }

    public long getEventId()
    {
        return eventId;
    }

    public void setEventId(final long eventId)
    {
        this.eventId = eventId;
    }
    
    @Override
    public String toString()
    {
        // Lists only sender, channel id, text and message id; realm, channel name, event id and
        // timestamp are left out.
        final Stringifier stringifier = new Stringifier(this);        
        stringifier.add("userName", userName);
        stringifier.add("channelId", channelId);
        stringifier.add("message", message);
        stringifier.add("messageId", messageId);
        return stringifier.toString();
    }
}
