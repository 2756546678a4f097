/*
 * Looks up the RealmQueue that serves a given realm.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.server.comms.realm.Realm;

public interface RealmQueueRepository {
    RealmQueue getRealmQueue(Realm realm);
}
