/*
 * Publishes messages onto client realm channels: each public method picks a channel name from
 * ChannelNameFactory, builds an nEventProperties filter, and hands it with realm URLs from
 * RealmRepository to one of two publishToChannel overloads. The Serializable overload turns the
 * object into bytes with Utils.toByteArray, then the byte overload queues one nConsumeEvent per
 * realm on that realm's RealmQueue and returns the payload length. configure must run before any
 * publish, since it fills both repositories and the default user selector. Spot-rate size
 * statistics live in one MessageStatistics that the Admin bean can toggle, reset and show.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.comms.callwrapper.Utils;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.entity.TPlusUser;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.administration.Administrable;
import com.db.tradingplus.server.entity.EntityException;
import com.db.tradingplus.server.services.comms.RealmRepository;
import com.db.tradingplus.server.services.entity.UserEntityService;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.Serializable;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class DeprecatedMessagePublisherImpl implements Configurable, DeprecatedMessagePublisher, Administrable {

    private static Log log = LogFactory.getLog(DeprecatedMessagePublisherImpl.class);

    /**
     * Set from configuration or through Admin; while false, the byte-array publishToAll records
     * nothing.
     */
    private boolean gatherSpotUpdateStatistics = false;
    private final MessageStatistics messageStatistics = new MessageStatistics(log);

    protected RealmRepository realmRepository;
    private RealmQueueRepository realmQueueRepository;

    /**
     * Put under the "U" property for client publishes that name no selector; "ALL" when the config
     * child has no value.
     */
    private String defaultUserSelector;

    public void configure(Configuration configuration) throws ConfigurationException {
        defaultUserSelector = configuration.getChild("defaultUserSelector").getValue("ALL");
        Configuration spotUpdatesCfg = configuration.getChild("spotUpdateStatistics");
        if (spotUpdatesCfg != null) {
            gatherSpotUpdateStatistics = spotUpdatesCfg.getAttributeAsBoolean("gather", gatherSpotUpdateStatistics);
            // A missing reportInterval attribute gives -1.
            messageStatistics.setMessageSizeReportInterval(spotUpdatesCfg.getAttributeAsLong("reportInterval", -1));
        }

        // The repositories are only looked up here, so a publish before configure meets null
        // fields.
        realmRepository = (RealmRepository) Registry.getInstance().lookup("RealmRepository");
        realmQueueRepository = (RealmQueueRepository) Registry.getInstance().lookup("RealmQueueRepository");
    }

    public void publishToClient(ClientPK clientPK, String tag, Serializable objectToPublish, UserSelectorType userSelectorType) {
        publishToClient(clientPK, userSelectorType.getName(), tag, objectToPublish);
    }

    public void publishToClient(ClientPK clientPK, String tag, Serializable objectToPublish) {
        publishToClient(clientPK, defaultUserSelector, tag, objectToPublish);
    }

    public void publishToUser(UserPK userPK, String clientId, String tag, Serializable objectToPublish) {
        // The client key joins the given client id with the user's node id, and the user id itself
        // becomes the "U" value, so the message goes to that user's client channel.
        publishToClient(ClientPK.valueOf(clientId, userPK.getNodeId()), userPK.getUserId(), tag, objectToPublish);
    }

    /**
     * Every client-scoped publish ends here: the channel is keyed by node and client id, and "U"
     * holds either a selector name or a user id, so one channel carries messages for all users of
     * a client.
     */
    private void publishToClient(ClientPK clientPK, String user, String tag, Serializable objectToPublish) {
        String channel = ChannelNameFactory.createClientMessagesChannel(clientPK.getNodeId(), clientPK.getClientId());
        nEventProperties props = new nEventProperties();
        props.put("U", user);
        publishToChannel(findClientRealms(clientPK), channel, tag, props, objectToPublish);
    }

    /**
     * Returns the repository's full client realm URL list for any key given.
     */
    public String[] findClientRealms(ClientPK clientPK) {
        return realmRepository.getClientRealmUrls();
    }

    public String[] findUserRealms(UserPK userPK) {
        return realmRepository.getClientRealmUrls();
    }

    public void publishToUser(UserPK userPK, String tag, Serializable objectToPublish) {
        // The client id is resolved first, so an unknown user or a failed lookup throws
        // RuntimeException before anything is queued.
        publishToUser(userPK, getClientIdbyUserId(userPK.getUserId()), tag, objectToPublish);
    }

    private synchronized void resetSpotUpdateStatistics() {
        messageStatistics.resetSpotUpdateStatistics();
    }

    public int publishPosition(String tag, Ccy ccy, Serializable objectToPublish) {
        String channel = ChannelNameFactory.createPositionChannel();
        nEventProperties props = new nEventProperties();
        // Position events carry the currency code under "C" as well as the tag under "msg".
        props.put("C", ccy.getCode());
        return publishToChannel(realmRepository.getClientRealmUrls(), channel, tag, props, objectToPublish);
    }

    public int publishToAll(String tag, CcyPair ccyPair, String ccyPairTag, Serializable objectToPublish) {
        String channel = ChannelNameFactory.createMessagesChannel();
        nEventProperties props = new nEventProperties();
        // The caller picks the property name for the pair code: with ccyPairTag "P" the event
        // carries P set to ccyPair.getCode() plus msg set to the tag.
        props.put(ccyPairTag, ccyPair.getCode());
        return publishToChannel(realmRepository.getClientRealmUrls(), channel, tag, props, objectToPublish);
    }

    public int publishToAll(String tag, CcyPair ccyPair, String ccyPairTag, byte[] data) {
        String channel = ChannelNameFactory.createMessagesChannel();
        nEventProperties props = new nEventProperties();
        props.put(ccyPairTag, ccyPair.getCode());
        int length = publishToChannel(realmRepository.getClientRealmUrls(), channel, tag, props, data);
        // The length is the payload byte count, counted once however many realms receive it; only
        // tag SPOT_RATE is recorded, under PACKED_MESSAGE.
        if (gatherSpotUpdateStatistics && tag.equals("SPOT_RATE")) {
            messageStatistics.addMsgLen(MessageStatistics.PACKED_MESSAGE, length);
        }

        return length;
    }

    public int publishToAll(String tag, Serializable objectToPublish) {
        // A null filter means the event gets a fresh property set holding only "msg".
        return publishToChannel(realmRepository.getClientRealmUrls(), ChannelNameFactory.createMessagesChannel(), tag, null, objectToPublish);
    }

    public void publishToAll(String tag) {
        // An empty payload, so the event amounts to its tag; the returned length of 0 is
        // discarded.
        publishToChannel(realmRepository.getClientRealmUrls(), ChannelNameFactory.createMessagesChannel(), tag, null, new byte[]{});
    }

    private String getClientIdbyUserId(String userId) {
        // UserEntityService is fetched from the registry on every call rather than at configure.
        UserEntityService userManager = (UserEntityService) Registry.getInstance().lookup("UserEntityService");
        TPlusUser user;
        try {
            user = userManager.lookup(userId);
        } catch (EntityException e) {
            throw new RuntimeException("Could not lookup user id: " + userId, e);
        }
        if (user == null) {
            throw new RuntimeException("Could not lookup user id: " + userId);
        }
        return user.getClientId();
    }

    private int publishToChannel(String[] realmUrls, String channel, String tag, nEventProperties filter, Serializable objectToPublish)
    {
        if (log.isDebugEnabled()) {
            log.debug("Publish:  tag=" + tag + ", filter = " + filter + ", object=" + objectToPublish);
        }

        return publishToChannel(realmUrls, channel, tag, filter, Utils.toByteArray(objectToPublish));
    }

    private int publishToChannel(String[] realmUrls, String channel, String tag, nEventProperties filter, byte[] objectToPublishInBytes) {
        for (int i = 0; i < realmUrls.length; i++) {
            // Each realm URL is mapped to its client realm and then to that realm's queue.
            RealmQueue realmQueue = realmQueueRepository.getRealmQueue(realmRepository.getClientRealm(realmUrls[i]));

            if (log.isDebugEnabled()) {
                log.debug("Publish: to realm: " + realmUrls[i] + ", tag=" + tag + ", filter = " + filter);
            }

            // The filter is created at most once and the same instance is passed to every realm's
            // event; a null tag adds no "msg" key.
            if (filter == null) filter = new nEventProperties();
            if (tag != null) filter.put("msg", tag);
            nConsumeEvent event = new nConsumeEvent(filter, objectToPublishInBytes);

            realmQueue.addEvent(channel, event);
        }

        // The byte count is returned even when realmUrls is empty and nothing was queued.
        return objectToPublishInBytes.length;
    }

    /**
     * Each call builds a new Admin view over this publisher's fields; nothing is cached.
     */
    public Object getAdmin() {
        return new Admin();
    }

    /**
     * Being an inner class, Admin reads and writes the enclosing publisher's flag and statistics
     * directly.
     */
    public class Admin implements AdminMBean {
        public boolean isGatherSpotUpdateStatistics() {
            return gatherSpotUpdateStatistics;
        }

        public void setGatherSpotUpdateStatistics(boolean gatherStatistics) {
            gatherSpotUpdateStatistics = gatherStatistics;
        }

        public long getMessageSizeReportInterval() {
            return messageStatistics.getMessageSizeReportInterval();
        }

        public void setMessageSizeReportInterval(long messageSizeReportInterval) {
            messageStatistics.setMessageSizeReportInterval(messageSizeReportInterval);
        }

        public void resetSpotUpdateStatistics() {
            // Goes through the outer synchronized method, so a reset locks on the publisher.
            DeprecatedMessagePublisherImpl.this.resetSpotUpdateStatistics();
        }

        public String showSpotUpdateStatistics() {
            return DeprecatedMessagePublisherImpl.this.messageStatistics.showSpotUpdateStatistics();
        }
    }

    public interface AdminMBean {
        public boolean isGatherSpotUpdateStatistics();

        public void setGatherSpotUpdateStatistics(boolean gatherStatistics);

        public long getMessageSizeReportInterval();

        public void setMessageSizeReportInterval(long messageSizeReportInterval);

        public void resetSpotUpdateStatistics();

        public String showSpotUpdateStatistics();
    }

}
