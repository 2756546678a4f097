/*
 * Publisher that queues nothing: most methods print the call to standard output, and the int
 * results are fixed or taken from the payload rather than from any realm. configure ignores its
 * input, so no registry lookups happen.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;

import java.io.Serializable;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class DeprecatedMessagePublisherMock implements Configurable, DeprecatedMessagePublisher {

    public void configure(Configuration configuration) throws ConfigurationException {
    }

    public void publishToClient(ClientPK clientPK, String tag, Serializable objectToPublish, UserSelectorType userSelectorType) {
        System.out.println("Mock: Message published to client " + clientPK + ", Tag = " + tag + "object = " + objectToPublish + ", userSelector=" + userSelectorType);
    }

    public void publishToClient(ClientPK clientPK, String tag, Serializable objectToPublish) {
        System.out.println("Mock: Message published to client "+clientPK+", Tag = "+tag+" object = "+objectToPublish);
    }

    public void publishToUser(UserPK userPK, String tag, Serializable objectToPublish) {
        System.out.println("Mock: Message published to user "+userPK+", Tag = "+tag+" object = "+objectToPublish);
    }

    public int publishToAll(String tag, Serializable objectToPublish) {
        System.out.println("Mock: Message published to all, Tag = "+tag+" object = "+objectToPublish);
        // Returns 1 whatever the payload, where the realm publisher returns a byte length.
        return 1;
    }

    public int publishToAll(String tag, CcyPair ccyPair, String ccyPairTag, Serializable objectToPublish) {
        System.out.println("Mock: Message published to all, Tag = "+tag+"ccyPair = "+ccyPair+" object = "+objectToPublish);
        return 1;
    }

    public int publishToAll(String tag, CcyPair ccyPair, String ccyPairTag, byte[] data) {
        System.out.println("Mock: Byte array published to all, Tag = " + tag + "ccyPair = " + ccyPair);
        // Returns the array's real length, so a null array throws here.
        return data.length;
    }

    /**
     * Silent, unlike the other publishToAll overloads, which print.
     */
    public void publishToAll(String tag) {
    }

    /**
     * Returns 1 without printing anything.
     */
    public int publishPosition(String tag, Ccy ccy, Serializable objectToPublish) {
        return 1;
    }

    /**
     * Does nothing and prints nothing.
     */
    public void publishToUser(UserPK userPK, String clientId, String tag, Serializable objectToPublish) {
    }
}
