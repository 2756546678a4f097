/*
 * Turns a tag, parallel attribute arrays and a byte body into one event and queues it on the
 * configured channel for each realm chosen by the realmTypes setting. configure must run before
 * publish, because it reads the channel name and realm type and looks up both repositories.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.comms.realm.Realm;
import com.db.tradingplus.server.services.comms.RealmRepository;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class MessagePublisherImpl implements MessagePublisher, Configurable {
	/**
	 * Property name that carries the tag; subscribers read it when an event has no tag of its own.
	 */
	private static final String TAG_ATTRIBUTE_NAME = "msg";
	private static final String LOCAL_REALM_TYPES = "local";
	private static final String CLIENTS_REALM_TYPES = "clients";
	private static final String LOCAL_AND_CLIENTS_REALM_TYPES = "local and clients";
	private String channelName;
	private String realmTypes;
	private RealmRepository realmRepository;
	private RealmQueueRepository realmQueueRepository;
	private static final Log log = LogFactory.getLog(MessagePublisher.class);


	public void configure(Configuration configuration) throws ConfigurationException {
		channelName = configuration.getChild("channelName").getValue();
		realmTypes = configuration.getChild("realmTypes").getValue();
		realmRepository = (RealmRepository) Registry.getInstance().lookup("RealmRepository");
		realmQueueRepository = (RealmQueueRepository) Registry.getInstance().lookup("RealmQueueRepository");
	}


    public void publish(String tag, String[] attributeNames, String[] attributesValues, byte[] data) {
		// Names and values are paired by index, so arrays of different lengths are rejected before
		// anything is queued.
		if (attributeNames.length != attributesValues.length) {
			throw new IllegalArgumentException("Number of attibute names and values are different. Names count: " + attributeNames.length + "; values count: " + attributesValues.length);
		}
		
   		nEventProperties properites = new nEventProperties();
   		for (int i = 0; i < attributeNames.length; i++) {
   			properites.put(attributeNames[i], attributesValues[i]);
   		}
   		// Put after the caller's attributes, so an attribute named msg is overwritten by the tag.
   		properites.put(TAG_ATTRIBUTE_NAME, tag);
		nConsumeEvent event = new nConsumeEvent(properites, data);
		
    	// The same event object is added to every selected realm's queue.
    	List realms = getRealms(realmTypes);
    	for (Iterator iterator = realms.iterator(); iterator.hasNext();) {
			Realm realm = (Realm) iterator.next();
			realmQueueRepository.getRealmQueue(realm).addEvent(channelName, event);
			if (log.isDebugEnabled()) {
				log.debug("Publish message with tag "+ tag + "; names: " + Arrays.asList(attributeNames) + "; values: " + Arrays.asList(attributesValues) + "; data size: " + data.length + " on realm " + realm.getUrl());
			}
		}
    }


	/**
	 * Resolves the configured type on every publish, so an unknown value is reported only when
	 * something is sent, not at configure time.
	 */
	private List getRealms(String realmTypes) {
		List realms = new ArrayList();
		if (realmTypes.equals(LOCAL_REALM_TYPES)) {
			realms.add(realmRepository.getLocalRealm());
			return realms;
		} else if (realmTypes.equals(CLIENTS_REALM_TYPES)) {
			String[] clientRealmUrls = realmRepository.getClientRealmUrls();
			for (int i = 0; i < clientRealmUrls.length; i++) {
				realms.add(realmRepository.getClientRealm(clientRealmUrls[i]));
			}
			return realms;
		} else if (realmTypes.equals(LOCAL_AND_CLIENTS_REALM_TYPES)) {
			String[] clientRealmUrls = realmRepository.getClientRealmUrls();
			String localRealmUrl = realmRepository.getLocalRealmUrl();
			for (int i = 0; i < clientRealmUrls.length; i++) {
				// A client realm whose URL equals the local one is skipped and the local realm is
				// added once at the end; with clients A and L and local L, the result is A then L.
				if (!localRealmUrl.equals(clientRealmUrls[i])) {
					realms.add(realmRepository.getClientRealm(clientRealmUrls[i]));
				}
			}
			realms.add(realmRepository.getLocalRealm());
			return realms;
		} else {
			throw new RuntimeException("Incorrect value for \"realmTypes\": " + realmTypes);
		}
	}
}
