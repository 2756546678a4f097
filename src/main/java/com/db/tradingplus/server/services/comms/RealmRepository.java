package com.db.tradingplus.server.services.comms;

import com.db.tradingplus.server.comms.realm.Realm;

/**
 * The local realm and the realms the clients connect to.
 */
public interface RealmRepository {
    Realm getLocalRealm();

    String getLocalRealmUrl();

    String[] getClientRealmUrls();

    /**
     * An unknown URL is rejected in RealmRepositoryImpl.
     */
    Realm getClientRealm(String url);

    boolean isConnectionAvailable(String url);

    /**
     * The Nirvana user name the server connects as.
     */
    String getNirvanaAcl();
}
