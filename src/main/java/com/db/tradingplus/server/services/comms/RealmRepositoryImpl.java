/*
 * Reads the local realm URL, a list of client realm URLs and a user name from configuration, and
 * builds one Realm per distinct URL during configure. Lookups by URL go through one synchronized
 * map read that throws IllegalArgumentException for a URL that was not configured. getLocalRealm,
 * getClientRealm and isConnectionAvailable all use that read. stop closes each realm once,
 * whichever list named it; start does nothing.
 */
package com.db.tradingplus.server.services.comms;

import com.db.tradingplus.server.comms.realm.Realm;
import com.db.tradingplus.server.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Realms from the configuration: localRealmUrl, clientRealmUrls (a list) and nirvanaAcl. A URL
 * named in both gives the same realm.
 */
public class RealmRepositoryImpl implements RealmRepository, Configurable, Startable {
    private String localRealmUrl;
    private String[] clientRealmUrls;
    private String nirvanaAcl;
    /**
     * Local and client realms together, keyed by URL; filled only in configure.
     */
    private Map realmsByUrl = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        localRealmUrl = configuration.getChild("localRealmUrl").getValue();
        clientRealmUrls = StringUtil.getStringArray(configuration.getChild("clientRealmUrls").getValue());
        nirvanaAcl = configuration.getChild("nirvanaAcl").getValue();

        // The local realm goes in first, so a client URL equal to it reuses this Realm instead of
        // opening a second channel factory.
        realmsByUrl.put(localRealmUrl, new Realm(localRealmUrl, nirvanaAcl));
        for (int i = 0; i < clientRealmUrls.length; i++) {
            // Also skips a URL repeated within the client list, so two mentions of the same URL
            // give one Realm.
            if (!realmsByUrl.containsKey(clientRealmUrls[i])) {
                realmsByUrl.put(clientRealmUrls[i], new Realm(clientRealmUrls[i], nirvanaAcl));
            }
        }
    }

    public void start() {
    }

    /**
     * Closes the realms' sessions.
     */
    public synchronized void stop() {
        for (Iterator i = realmsByUrl.values().iterator(); i.hasNext();) {
            ((Realm) i.next()).close();
        }
    }

    public Realm getLocalRealm() {
        return getRealm(localRealmUrl);
    }

    public String getLocalRealmUrl() {
        return localRealmUrl;
    }

    /**
     * Returns the configured array, repeats included, even though the map holds each URL once.
     */
    public String[] getClientRealmUrls() {
        return clientRealmUrls;
    }

    /**
     * Throws IllegalArgumentException for a URL that is not configured.
     */
    public Realm getClientRealm(String url) {
        // Accepts any configured URL, including the local realm's.
        return getRealm(url);
    }

    public boolean isConnectionAvailable(String url) {
        // An unconfigured URL throws instead of answering false.
        return getRealm(url).isConnected();
    }

    public String getNirvanaAcl() {
        return nirvanaAcl;
    }

    private synchronized Realm getRealm(String url) {
        Realm realm = (Realm) realmsByUrl.get(url);
        if (realm == null) {
            throw new IllegalArgumentException("Unknown realm " + url);
        }
        return realm;
    }
}
