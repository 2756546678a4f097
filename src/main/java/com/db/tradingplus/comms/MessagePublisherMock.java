/*
 * Stands in for a real publisher by forwarding every publish to a MessageSubscriberMock found in
 * the registry under the name given by the messageSubscriber setting. configure must run before
 * publish, or the subscriber field is still null.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.system.Registry;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class MessagePublisherMock implements MessagePublisher, Configurable {
	private MessageSubscriberMock messageSubscriber;

	public void configure(Configuration configuration) throws ConfigurationException {
		String messageSubscriberName = configuration.getChild("messageSubscriber").getValue();
		messageSubscriber = (MessageSubscriberMock) Registry.getInstance().lookup(messageSubscriberName);
	}

    public void publish(String tag, String[] attributeNames, String[] attributesValues, byte[] data) {
		// Arguments are passed on unchanged, so no attribute length check or msg property is added
		// here.
		messageSubscriber.publish(tag, attributeNames, attributesValues, data);
    }
}
