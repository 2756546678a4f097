/*
 * Sends a tagged body with attributes given as parallel name and value arrays.
 */
package com.db.tradingplus.comms;

public interface MessagePublisher {
   	public void publish(String tag, String[] attributeNames, String[] attributesValues, byte[] data);
}
