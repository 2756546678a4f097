/*
 * Chat message that reports a session logging in or out. Its binary payload is the session key's
 * bytes, and its identity and state travel as string properties. getData with getProperties builds
 * the outgoing form, and setDataAndProperties rebuilds a message from them. The flagged flag
 * chooses between the two login/logout message types, and that type name carries the flag across.
 * Realm name, channel name and event id are not carried, and the timestamp is reset on receipt.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.util.Stringifier;

import java.io.IOException;
import java.util.Properties;

@SuppressWarnings("serial")
public class LoginLogoutChatMessage implements ChatMessage {

  private String sessionId;
  private String username;
  private SessionKey sessionKey;
  private long timestamp;
  private String realmName;
  private String channelName;
  private boolean authorized;
  private boolean flagged;
  private boolean online;
  private long eventId;

  public byte[] getData() throws IOException {
    // sessionKey must be set first; if it is null, this throws NullPointerException.
    return sessionKey.getKeyBytes();
  }


  public boolean isOnline() {
    return online;
  }


  public void setOnline(boolean online) {
    this.online = online;
  }


  public boolean isFlagged() {
    return flagged;
  }


  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }


  public Properties getProperties() {
    Properties properties = new Properties();
    // The type name is how the flagged state crosses the wire.
    properties.put("messageType", getMessageType().getName());
    // sessionId and username must be non-null here, because Properties, as a Hashtable, rejects
    // null values.
    properties.put("sessionId", this.sessionId);
    properties.put("username", this.username);
    properties.put("timestamp", String.valueOf(this.timestamp));
    properties.put("authorized", String.valueOf(this.authorized));
    properties.put("online", String.valueOf(this.online));
    return properties;
  }


  public void setDataAndProperties(byte[] data, Properties properties) throws IOException {
    String messageType = properties.getProperty("messageType");
    // A message without a type is rejected before any field is changed.
    if (messageType == null) {
      throw new RuntimeException("Message Type is not set");
    }
    MessageType type = MessageType.valueOf(messageType);
    // Only the two login/logout types are accepted. Any other valid type throws, after flagged has
    // been left untouched.
    if (type == MessageType.LOGIN_LOGOUT) {
      this.flagged = false;
    } else if (type == MessageType.FLAGGED_LOGIN_LOGOUT) {
      this.flagged = true;
    } else {
      throw new RuntimeException("Invalid message type: " + messageType);
    }
    sessionKey = new SessionKey(data);
    this.sessionId = properties.getProperty("sessionId");
    this.username = properties.getProperty("username");
    // The sent timestamp is ignored; the message is stamped with the local time when it is
    // received.
    this.timestamp = System.currentTimeMillis();
    // Boolean.valueOf returns false for a missing or unrecognised value, so an absent property
    // reads as false.
    this.authorized = Boolean.valueOf(properties.getProperty("authorized"));
    this.online = Boolean.valueOf(properties.getProperty("online"));
  }


  public SessionKey getSessionKey() {
    return sessionKey;
  }


  public void setSessionKey(SessionKey sessionKey) {
    this.sessionKey = sessionKey;
  }


  public String getSessionId() {
    return sessionId;
  }


  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }


  public String getUsername() {
    return username;
  }


  public void setUsername(String username) {
    this.username = username;
  }


  public MessageType getMessageType() {
    // Derived from the flagged flag, so setFlagged also changes the reported type.
    return isFlagged() ? MessageType.FLAGGED_LOGIN_LOGOUT : MessageType.LOGIN_LOGOUT;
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


  public void setRealmName(String realm) {
    this.realmName = realm;
  }


  public void setChannelName(String channelName) {
    this.channelName = channelName;
  }


  public boolean isAuthorized() {
    return authorized;
  }


  public void setAuthorized(boolean authorized) {
    this.authorized = authorized;
  }


  public long getEventId() {
    return eventId;
  }


  public void setEventId(long eventId) {
    this.eventId = eventId;
  }


  public String toString() {
    // Includes realm, channel and event id, which getProperties leaves out.
    Stringifier stringifier = new Stringifier(this);
    stringifier.add("sessionId", sessionId);
    stringifier.add("sessionKey", sessionKey);
    stringifier.add("eventId", eventId);
    stringifier.add("username", username);
    stringifier.add("timestamp", timestamp);
    stringifier.add("realmName", realmName);
    stringifier.add("channelName", channelName);
    stringifier.add("authorized", authorized);
    stringifier.add("flagged", flagged);
    stringifier.add("online", online);
    return stringifier.toString();
  }
}
