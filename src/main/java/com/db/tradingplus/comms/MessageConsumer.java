/*
 * Callback for a message's tag, attribute map and raw body.
 */
package com.db.tradingplus.comms;

import java.util.Map;

public interface MessageConsumer {
	public void onMessage(String tag, Map attributes, byte[] data);
}
