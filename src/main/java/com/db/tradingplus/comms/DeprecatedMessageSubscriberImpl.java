/*
 * Keeps one listener per message channel, shares it among every receiver subscribed to that
 * channel, and re-attaches it whenever the channel's stored selector changes. Subscribe calls go
 * through getChannelListener, changeSelector and subscribe, which read selectorByChannel to choose
 * whether to attach with a selector and a resume point. Incoming events reach ChannelListener.go,
 * which filters them and hands each message to the receivers. A thread started by the first public
 * subscription polls the public channel every minute. configure must run first, because every path
 * uses the authenticator it looks up.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.comms.callwrapper.Utils;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.comms.nirvana.ChannelWrapper;
import com.db.tradingplus.common.comms.nirvana.SingleRealmChannelWrapper;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.enum_.GuiType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSelectorParserException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class DeprecatedMessageSubscriberImpl implements Configurable, DeprecatedMessageSubscriber, Runnable {
	/**
	 * Base filter for the public channel: it excludes the SPOT_RATE and PRICE_CONFIG message kinds
	 * and is also the tail of every currency-pair selector.
	 */
	private static final String MESSAGE_NOT_RATE_NOR_CONFIG_SELECTOR = "msg NOT IN ('SPOT_RATE', 'PRICE_CONFIG')";
	private static Log log = LogFactory.getLog(DeprecatedMessageSubscriberImpl.class);
	/**
	 * Channel name to its ChannelListener; a channel has at most one listener, and it is attached
	 * to the channel while it is in this map.
	 */
	private Map channelListeners = new HashMap();
	/**
	 * Channel name to the selector last applied; when a channel has no entry, subscribe attaches
	 * with no selector and no resume point.
	 */
	private Map selectorByChannel = new HashMap();
	/**
	 * Receivers added through subscribeForClientMessages; go reads this on the delivery thread to
	 * decide who gets messages addressed to ALL, hence the synchronized set.
	 */
	private Set clientListeners = Collections.synchronizedSet(new HashSet());
	private UserAuthenticator userAuthenticator;
	/**
	 * Spot rates with an event id at or below this value are dropped for currency-pair receivers;
	 * volatile because go reads it without taking this object's lock.
	 */
	private volatile long startEidForBaseSpotRates = 0;
	/**
	 * Non-null while the poller should keep running; run exits once it sees null.
	 */
	private Thread lastEidPollerThread;


	public DeprecatedMessageSubscriberImpl() {
	}


	public void configure(Configuration configuration) throws ConfigurationException {
		userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
		// Public messages start with the base filter, so the first subscription already leaves out
		// spot rates and price config.
		selectorByChannel.put(ChannelNameFactory.createMessagesChannel(), MESSAGE_NOT_RATE_NOR_CONFIG_SELECTOR);
	}


	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#subscribeForClientMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public synchronized void subscribeForClientMessages(MessageReceiver messageReceiver) {
		String channel = ChannelNameFactory.createClientMessagesChannel(userAuthenticator.getNodeId(), userAuthenticator.getClientId());

		// For example, user u1 with the B2B_CLIENT type gets "U = 'u1' OR U = 'ALL' OR U ='API'";
		// any other type gets 'UI' in the last clause.
		String additionalSelector = (userAuthenticator.getGuiType() == GuiType.B2B_CLIENT) ? "API" : "UI";

		// changeSelector runs before subscribeToChannel so the listener is created and attached
		// once, already filtered; the reverse order would attach without a selector first and then
		// re-attach.
		changeSelector(channel, new StringBuffer().append("U = '")
			.append(userAuthenticator.getUserId())
			.append("' OR U = 'ALL' OR U ='")
			.append(additionalSelector)
			.append("'").toString());
		subscribeToChannel(channel, messageReceiver);
		clientListeners.add(messageReceiver);
	}


	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#unsubscribeFromClientMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public synchronized void unsubscribeFromClientMessages(MessageReceiver messageReceiver) {
		String channel = ChannelNameFactory.createClientMessagesChannel(userAuthenticator.getNodeId(), userAuthenticator.getClientId());
		ChannelListener channelListener = findChannelListener(channel);
		if (channelListener != null) {
			channelListener.removeMessageReceiver(messageReceiver);
		}
		// The listener is detached and forgotten only when its last receiver leaves, so other
		// receivers on this channel keep getting messages.
		if (channelListener != null && channelListener.getMessageReceiversNumber() == 0) {
			channelListeners.remove(channel);
			unsubscribe(channel, channelListener);
		}
		clientListeners.remove(messageReceiver);
		selectorByChannel.remove(channel);
	}


	public synchronized void subscribeForUserMessages(MessageReceiver messageReceiver) {
		String channel = ChannelNameFactory.createClientMessagesChannel(userAuthenticator.getNodeId(), userAuthenticator.getClientId());
		// The selector is stored directly instead of going through changeSelector, so it takes
		// effect only when getChannelListener creates a new listener; an already attached listener
		// keeps its current filter.
		selectorByChannel.put(channel, new StringBuffer()
			.append("(U = '")
			.append(userAuthenticator.getUserId())
			.append("') OR (U = 'ALL')").toString());
		subscribeToChannel(channel, messageReceiver);
	}


	public synchronized void unsubscribeFromUserMessages(MessageReceiver messageReceiver) {
		String channel = ChannelNameFactory.createClientMessagesChannel(userAuthenticator.getNodeId(), userAuthenticator.getClientId());
		unsubscribeFromChannel(channel, messageReceiver);
	}
	
	
	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#subscribeForPublicMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public synchronized void subscribeForPublicMessages(MessageReceiver messageReceiver) {
		subscribeToChannel(ChannelNameFactory.createMessagesChannel(), messageReceiver);
		
		// Only one poller runs; later public subscriptions reuse it.
		if (lastEidPollerThread == null) {
			lastEidPollerThread = new Thread(this, "Last EID poller thread");
			lastEidPollerThread.start();
		}
	}


	private void subscribeToChannel(String channel, MessageReceiver messageReceiver) {
		ChannelListener channelListener = getChannelListener(channel);
		channelListener.addMessageReceiver(messageReceiver);
	}

	
	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#subscribeForPosition(com.db.tradingplus.comms.MessageReceiver)
	 */
	public synchronized void subscribeForPosition(MessageReceiver messageReceiver) {
		subscribeToChannel(ChannelNameFactory.createPositionChannel(), messageReceiver);
		// subscribeToChannel first attaches the position listener (with no selector unless one is
		// already stored); changeSelector then detaches it and attaches it again with this
		// selector.
		changeSelector(ChannelNameFactory.createPositionChannel(), "C = 'XXX'");
	}
	
	
	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#unsubscribeFromPosition(com.db.tradingplus.comms.MessageReceiver)
	 */
	public synchronized void unsubscribeFromPosition(MessageReceiver messageReceiver) {
		unsubscribeFromChannel(ChannelNameFactory.createPositionChannel(), messageReceiver);
	}


	/* (non-Javadoc)
	 * @see com.db.tradingplus.comms.DeprecatedMessageSubscriber#unsubscribeFromPublicMessages(com.db.tradingplus.comms.MessageReceiver)
	 */
	public synchronized void unsubscribeFromPublicMessages(MessageReceiver messageReceiver) {
		unsubscribeFromChannel(ChannelNameFactory.createMessagesChannel(), messageReceiver);
		// The poller is stopped only after the last public receiver leaves; clearing the field
		// before interrupting lets run exit whether it is sleeping or about to enter its locked
		// block.
		if (lastEidPollerThread != null && findChannelListener(ChannelNameFactory.createMessagesChannel()).getMessageReceiversNumber() == 0) {
			Thread thread = lastEidPollerThread;
			lastEidPollerThread = null;
			thread.interrupt();
		}
	}
	
	
	/**
	 * The listener stays attached to the channel even with no receivers; only the stored selector
	 * is dropped, so a listener created later for this channel attaches unfiltered.
	 */
	private synchronized void unsubscribeFromChannel(String channel, MessageReceiver messageReceiver) {
		ChannelListener channelListener = findChannelListener(channel);
		if (channelListener != null) {
			channelListener.removeMessageReceiver(messageReceiver);
		}
		selectorByChannel.remove(channel);
	}


	public synchronized void changeSelectorForPublicMessages(String ccyPairs[]) {
		String channelName = ChannelNameFactory.createMessagesChannel();
		// Captures the channel's current last event id before re-attaching, so spot rates
		// published up to now are ignored by currency-pair receivers and only newer ones pass.
		startEidForBaseSpotRates = getLasEid(channelName);
		changeSelector(channelName, buildCcyPairsSelector(ccyPairs));
	}


	private synchronized void changeSelector(String channelName, String selector) {
		ChannelListener channelListener = findChannelListener(channelName);
		// The new selector is stored before subscribe runs because subscribe reads it from the
		// map; the old one is kept for rollback.
		String oldSelector = (String)selectorByChannel.put(channelName, selector);
		if(selector.equals(oldSelector)){
			// nothing to change now
			return;
		}
		boolean unsubscribed = false;
		try{
			if (channelListener != null) {
				unsubscribe(channelName, channelListener);
				unsubscribed = true;
			} else {
				channelListener = new ChannelListener();
    			channelListeners.put(channelName, channelListener);
			}
			// An existing listener is re-attached from its last seen event plus one, so switching
			// the selector neither repeats nor skips events already delivered.
			subscribe(channelName, channelListener);
		} catch (RuntimeException e){
			log.error("Exception in changing nirvana selector", e);
			// On failure the old selector is restored and, if the listener had been detached, it
			// is attached again with that selector before the exception is rethrown.
			selectorByChannel.put(channelName, oldSelector);
			if (unsubscribed) {
				subscribe(channelName, channelListener);
			}
			throw e;
		}
	}

	public void run() {
		try {
			// Each pass takes this object's lock, checks whether it should stop, and compares the
			// channel's last id with the spot-rate cut-off; the sleep happens outside the lock so
			// subscribe calls are not held up for a minute.
			while (true) {
				try { // wrap inner loop processing in separate try/catch - to log & proceed on exceptions
					synchronized (this) {
						if (lastEidPollerThread == null) {
							break;
						}
						
						long currentLastEid = getLasEid(ChannelNameFactory.createMessagesChannel());
						
						// A last id below the cut-off means the channel's numbering has fallen
						// back, so the cut-off is reset to 0 instead of filtering every new spot
						// rate.
						if (currentLastEid < startEidForBaseSpotRates) {
							startEidForBaseSpotRates = 0;
						}
					}
					
				} catch (RuntimeException e) {
					log.error("Failed to get last eid from spot rate channel", e);
				}
				
				Thread.sleep(60 * 1000l);
			}
		} catch (InterruptedException e) {
			log.info("Last EID poller thread has been interrupted");
		}
		
		log.info("Last EID poller thread terminates");
	}



	/**
	 * For {"EURUSD","USDJPY"} this yields "C IN ('EURUSD','USDJPY') OR msg NOT IN ('SPOT_RATE',
	 * 'PRICE_CONFIG')"; an empty array yields only the base filter, so no spot rates pass.
	 */
	private static String buildCcyPairsSelector(String ccyPairs[]) {
		if (ccyPairs.length > 0) {
			StringBuffer selector = new StringBuffer();
			selector.append("C IN ('")
				.append(ccyPairs[0])
				.append("'");
			for (int i = 1; i < ccyPairs.length; i++) {
				selector.append(",'")
					.append(ccyPairs[i])
					.append("'");
			}
			selector.append(") OR ")
				.append(MESSAGE_NOT_RATE_NOR_CONFIG_SELECTOR);
			return selector.toString();
		} else {
			return MESSAGE_NOT_RATE_NOR_CONFIG_SELECTOR;
		}
	}


	private synchronized ChannelListener findChannelListener(String channelName) {
		return (ChannelListener) channelListeners.get(channelName);
	}
	
	/**
	 * Creates, registers and attaches a listener on first use, so any channel in the map already
	 * has an attached listener.
	 */
	private synchronized ChannelListener getChannelListener(String channelName) {
		ChannelListener channelListener = (ChannelListener) channelListeners.get(channelName);
		if (channelListener == null) {
			channelListener = new ChannelListener();
			channelListeners.put(channelName, channelListener);
			subscribe(channelName, channelListener);
		}
		return channelListener;
	}


	private long getLasEid(String channelName) {
		try {
			ChannelFactory channelFactory = userAuthenticator.getChannelFactory();
			ChannelWrapper channelWrapper = channelFactory.create(channelName);
			return ((SingleRealmChannelWrapper)channelWrapper).getWrappedChannel().getLastEID();
		} catch (CommsException e) {
			throw new RuntimeException("Could not create channel: " + channelName, e);
   		} catch (nBaseClientException ex) {
			throw new RuntimeException("Could not create channel: " + channelName, ex);
   		}
	}

	
	private synchronized void subscribe(String channelName, ChannelListener channelListener) {
		try {
			ChannelFactory channelFactory = userAuthenticator.getChannelFactory();
			ChannelWrapper channelWrapper = channelFactory.create(channelName);
			if (selectorByChannel.containsKey(channelName)) {
				// goes on after the last event received, so that one is not delivered twice
				long lastEid = channelListener.getLastEid();
   				((SingleRealmChannelWrapper)channelWrapper).addSubscriber(channelListener, (String)selectorByChannel.get(channelName), lastEid < 0 ? lastEid : lastEid + 1);
			} else {
	   			channelWrapper.addSubscriber(channelListener);
			}
		} catch (CommsException e) {
			throw new RuntimeException("Could not create channel: " + channelName, e);
   		} catch (nSelectorParserException ex) {
			throw new RuntimeException("Could not parse selector: " + selectorByChannel.get(channelName) + " for channel " + channelName, ex);
   		} catch (nBaseClientException ex) {
			throw new RuntimeException("Could not create channel: " + channelName, ex);
   		}
	}


	private void unsubscribe(String channelName, ChannelListener channelListener) {
		try {
			ChannelFactory channelFactory = userAuthenticator.getChannelFactory();
			ChannelWrapper channelWrapper = channelFactory.create(channelName);
	   		channelWrapper.removeSubscriber(channelListener);
		} catch (CommsException e) {
			throw new RuntimeException("Could not create channel: " + channelName, e);
   		} catch (nBaseClientException ex) {
			throw new RuntimeException("Could not create channel: " + channelName, ex);
   		}
	}


	/**
	 * Receives the events of one channel, fans them out to its receivers and remembers the last
	 * event id for resuming after a selector change.
	 */
	private class ChannelListener implements nEventListener {
		private HashSet messageReceivers = new HashSet();
		private long lastEid = -1;


		public synchronized void addMessageReceiver(MessageReceiver messageReceiver) {
			messageReceivers.add(messageReceiver);
		}


		public synchronized void removeMessageReceiver(MessageReceiver messageReceiver) {
			messageReceivers.remove(messageReceiver);
		}


		/**
		 * The message body is decoded at most once per event and the same object is given to each
		 * receiver.
		 */
		public void go(nConsumeEvent event) {
			Object message = null;
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append("Received object: tag=")
					.append(event.getEventTag()).toString());
			}
			MessageReceiver[] messageReceiversArray;
			synchronized (this) {
				// Copying the receivers under the lock lets subscribe and unsubscribe calls run
				// while messages are being delivered.
				messageReceiversArray = (MessageReceiver[]) messageReceivers.toArray(new MessageReceiver[messageReceivers.size()]);
			}
   			for (int i = 0; i < messageReceiversArray.length; i++) {
	   			MessageReceiver messageReceiver = messageReceiversArray[i];
   				String tag = event.getEventTag();
   				try {
	   				if (tag == null) {
   						// Events without a tag fall back to the msg property, which
   						// MessagePublisherImpl fills with the tag.
   						tag = event.getProperties().getString("msg");
   					}
   					String user = event.getProperties()==null ? "" : (String) event.getProperties().get("U");
   					// Messages addressed to ALL reach only receivers registered for client
   					// messages; any other user value, or none at all, reaches every receiver.
   					if ((clientListeners.contains(messageReceiver) && "ALL".equalsIgnoreCase(user)) || !"ALL".equalsIgnoreCase(user)) {
						if (message == null) {
							// Events carrying a currency pair in C are passed on as raw bytes;
							// other events are deserialized, and an empty body leaves the message
							// null.
							if (event.getProperties() == null || event.getProperties().getString("C") == null) {
								if (event.getEventData().length > 0) {
									message = Utils.fromByteArray(event.getEventData());
								}
							} else {
								message = event.getEventData();
   							}
   						}

						if (messageReceiver instanceof CcyPairMessageReceiver) {
   							nEventProperties props = event.getProperties();
   							String ccyPair = props == null ? null : props.getString("C");

   							// Only SPOT_RATE messages are checked against the cut-off; every other
   							// tag goes straight to the currency-pair receiver.
   							if (!tag.equals("SPOT_RATE")) {
								((CcyPairMessageReceiver) messageReceiver).receive(tag, (Serializable) message, ccyPair);
   								continue;
   							}
   							
   							// With a cut-off of 500, event 500 is dropped and event 501 is
   							// delivered.
   							if (event.getEventID() > startEidForBaseSpotRates) {
								((CcyPairMessageReceiver) messageReceiver).receive(tag, (Serializable) message, ccyPair);
   							} else {
								log.info("Ignore base spot rate because of old message id." +
										" The message id is " + event.getEventID() +
										". StartEidForBaseSpotRates: " + startEidForBaseSpotRates);
   							}
						} else {
		   					messageReceiver.receive(tag, (Serializable) message);
						}
   					}
   				} catch (ClassNotFoundException cce) {
   					log.info("ClassNotFoundException in receiving message. Event ID " + event.getEventID()
   							+ " with tag = " + tag
   							+ ". Message receiver " + messageReceiver
							+ ". All recievers" + messageReceivers.toString(), cce);
   				} catch (Throwable e) {
   					log.error("Error receiving message with tag = " + tag + " and eid = " + event.getEventID(), e);
   				}
			}

			// The resume point is updated after every receiver has been called, and negative ids
			// never replace it.
			if (event.getEventID() >= 0) {
				lastEid = event.getEventID();
			} else {
				log.info("Message with negative eid = " + event.getEventID() +
						"is received. Tag = " + event.getEventTag() +
						", channel name = " + event.getChannelName());
			}
		}


		public long getLastEid() {
			return lastEid;
		}


		public int getMessageReceiversNumber() {
			return messageReceivers.size();
		}
	}
}
