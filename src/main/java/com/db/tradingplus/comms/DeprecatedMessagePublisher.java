/*
 * Publishing contract for sending Serializable or byte payloads to one client, one user, every
 * connected client or the position channel. Overloads differ in whether a user selector, a
 * currency pair property or a client id goes with the payload, and the int-returning ones report a
 * figure that each implementation chooses.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;

import java.io.Serializable;

public interface DeprecatedMessagePublisher {
    public void publishToClient(ClientPK clientPK, String tag, Serializable objectToPublish, UserSelectorType userSelector);

    public void publishToClient(ClientPK clientPK, String tag, Serializable objectToPublish);

    public void publishToUser(UserPK userPK, String tag, Serializable objectToPublish);

    public void publishToUser(UserPK userPK, String clientId, String tag, Serializable objectToPublish);

    public int publishToAll(String tag, Serializable objectToPublish);

    public int publishToAll(String tag, CcyPair ccyPair, String ccyPairTag, Serializable objectToPublish);

    public int publishToAll(String tag, CcyPair ccyPair, String ccyPairTag, byte[] data);

    public void publishToAll(String tag);

    public int publishPosition(String tag, Ccy ccy, Serializable objectToPublish);
}
