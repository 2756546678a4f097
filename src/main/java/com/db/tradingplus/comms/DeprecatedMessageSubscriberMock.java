/*
 * Implements the subscriber contract with methods that all do nothing, so code can subscribe and
 * unsubscribe without any channel being opened and no receiver is ever called. It keeps no state,
 * so calls may come in any order.
 */
package com.db.tradingplus.comms;

public class DeprecatedMessageSubscriberMock implements DeprecatedMessageSubscriber {
	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#subscribeForClientMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public void subscribeForClientMessages(MessageReceiver messageReceiver) {
	}


	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#unsubscribeFromClientMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public void unsubscribeFromClientMessages(MessageReceiver messageReceiver) {
	}
		 
	
	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#subscribeForUserMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public void subscribeForUserMessages(MessageReceiver messageReceiver) {
	}


	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#unsubscribeFromUserMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public void unsubscribeFromUserMessages(MessageReceiver messageReceiver) {
	}


	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#subscribeForPublicMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public void subscribeForPublicMessages(MessageReceiver messageReceiver) {
	}


	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#subscribeForPosition(com.db.tradingplus.comms.MessageReceiver)
	 */
	public void subscribeForPosition(MessageReceiver messageReceiver) {
	}
	

	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#unsubscribeFromPosition(com.db.tradingplus.comms.MessageReceiver)
	 */
	public void unsubscribeFromPosition(MessageReceiver messageReceiver) {
	}


	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#unsubscribeFromPublicMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public void unsubscribeFromPublicMessages(MessageReceiver messageReceiver) {
	}


	/**
	 * Accepts the currency pairs and ignores them; nothing is filtered or stored.
	 */
	public void changeSelectorForPublicMessages(String[] ccyPairs) {
	}


	/**
	 * Also a no-op; the Impl class has no position selector change of its own.
	 */
	public void changeSelectorForPosition(String[] ccyPairs) {
	}
}
