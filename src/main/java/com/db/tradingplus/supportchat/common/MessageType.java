/*
 * Type-safe enumeration of chat message kinds, built on a shared Enum base class. Each constant
 * registers itself in the values Vector through the superclass constructor. Lookups by name or by
 * ordinal go through the inherited get on that Vector. readResolve swaps each deserialized copy
 * for the registered instance, so identity comparisons keep working.
 */
package com.db.tradingplus.supportchat.common;

import java.io.ObjectStreamException;
import java.util.Vector;

@SuppressWarnings("serial")
public final class MessageType extends com.db.tradingplus.common.util.enum_.Enum {

  private MessageType(String name, int ordinal) {
    super(MessageType.values, name, ordinal);
  }


  /**
   * Must stay above the constants: static initializers run in textual order, and each constructor
   * passes this Vector, which would still be null if it were declared later.
   */
  private static Vector values = new Vector();
  public static MessageType BROADCAST = new MessageType("BROADCAST", 1);
  public static MessageType LOGIN_LOGOUT = new MessageType("LOGIN_LOGOUT", 2);
  public static MessageType FLAGGED_LOGIN_LOGOUT = new MessageType("FLAGGED_LOGIN_LOGOUT", 3);
  public static MessageType MESSAGE_TO_SERVER = new MessageType("MESSAGE_TO_SERVER", 4);
  public static MessageType MESSAGE_FROM_SERVER = new MessageType("MESSAGE_FROM_SERVER", 5);
  public static MessageType MESSAGE_TO_SERVER_ACK = new MessageType("MESSAGE_TO_SERVER_ACK", 6);
  public static MessageType MESSAGE_FROM_SERVER_ACK = new MessageType("MESSAGE_FROM_SERVER_ACK", 7);


  public static Vector getValues() {
    return values;
  }


  public static MessageType valueOf(String messageType) {
    // A null name is rejected here, before the lookup runs.
    if (messageType != null) {
      return (MessageType) MessageType.get(values, messageType);
    } else {
      throw new RuntimeException("messageType is null");
    }
  }


  public static MessageType valueOf(int messageType) {
    return (MessageType) MessageType.get(values, messageType);
  }


  public boolean isEncryptedMessage() {
    // Only the two payload-carrying types count as encrypted; acks and login/logout do not.
    return equals(MessageType.MESSAGE_FROM_SERVER) || equals(MessageType.MESSAGE_TO_SERVER);
  }


  public boolean isAckMessage() {
    return equals(MessageType.MESSAGE_FROM_SERVER_ACK) || equals(MessageType.MESSAGE_TO_SERVER_ACK);
  }


  private Object readResolve() throws ObjectStreamException {
    /**
     * We always replace the object with the object that we initialised in this class and never
     * serialize the deserialized object to avoid duplication of objects.
     */
    return MessageType.get(MessageType.values, this.getOrdinal());
  }
}
