/*
 * Contract for chat messages sent between clients and server: content is written as a byte array
 * plus Properties and rebuilt through setDataAndProperties, while realm, channel name and event id
 * are held beside that content.
 */
package com.db.tradingplus.supportchat.common;

import java.io.IOException;
import java.util.Properties;

/**
 * A chat message exchanged between clients and the server.
 */
public interface ChatMessage
{
    byte[] getData() throws IOException;
    
    Properties getProperties();
    
    void setDataAndProperties(final byte[] data, final Properties properties) throws IOException;
    
    MessageType getMessageType();
    
    long getTimestamp();
    
    String getRealmName();
    
    void setRealmName(final String realmName);
    
    String getChannelName();
    
    void setChannelName(final String channelName);
    
    long getEventId();
    
    void setEventId(final long eventId);
}
