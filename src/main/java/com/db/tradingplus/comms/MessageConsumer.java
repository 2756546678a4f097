package com.db.tradingplus.comms;

import java.util.Map;

public interface MessageConsumer {
	public void onMessage(String commandName, Map attributes, byte[] data);
}
