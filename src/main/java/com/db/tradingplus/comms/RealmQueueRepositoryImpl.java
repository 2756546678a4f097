/*
 * Owns a RealmQueue per realm key and exposes them for administration. configure reads the size
 * limit. start builds a fresh map and creates, sizes and starts a queue for the local realm and
 * for each client realm URL the realm repository lists; stop stops every queue and empties the
 * map. getRealmQueue finds a queue by the realm's key, and the Admin view reads queue summaries
 * and changes the size limit on all queues at runtime. Map access in start, stop and Admin runs
 * under the instance lock.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.administration.Administrable;
import com.db.tradingplus.server.comms.realm.Realm;
import com.db.tradingplus.server.services.comms.RealmRepository;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class RealmQueueRepositoryImpl
    implements RealmQueueRepository, Configurable, Startable,
               Administrable {
    private HashMap queues = new HashMap();
    private int maxQueueSize;

    public void configure(Configuration config) throws ConfigurationException {
        maxQueueSize = config.getChild("maxQueueSize").getValueAsInteger();
    }

    public synchronized void start() throws Exception {
        queues = new HashMap();
        RealmRepository realmRepository = (RealmRepository)
            Registry.getInstance().lookup("RealmRepository");

        Realm localRealm = realmRepository.getLocalRealm();
        initQueue(localRealm);
        String[] realmUrls = realmRepository.getClientRealmUrls();
        for (int i = 0; i < realmUrls.length; i++) {
            initQueue(realmRepository.getClientRealm(realmUrls[i]));
        }
    }

    public synchronized void stop() throws Exception {
        for (Iterator i = queues.values().iterator(); i.hasNext(); ) {
            RealmQueue queue = (RealmQueue) i.next();
            queue.stop();
        }

        queues.clear();
    }

    /**
     * The limit is set before the worker starts, and the queue enters the map only once it is
     * running.
     */
    private void initQueue(Realm realm) {
        RealmQueue queue = new RealmQueue(realm);
        queue.setQueueMaxSize(maxQueueSize);
        queue.start();
        queues.put(realm.getKey(), queue);
    }

    public RealmQueue getRealmQueue(Realm realm) {
        RealmQueue q = (RealmQueue) queues.get(realm.getKey());
        // Unknown keys, including any lookup before start or after stop, raise
        // IllegalArgumentException instead of returning null.
        if (q == null) {
            throw new IllegalArgumentException("RealmQueue for realm " + realm + " not found");
        }
        return q;
    }

    public Object getAdmin() {
        // Each call builds a new Admin view over the same live state.
        return new Admin();
    }

    public class Admin
        implements AdminMBean {
        public String[] getRealmQueues() {
            RealmQueue[] queueArray;
            synchronized (RealmQueueRepositoryImpl.this) {
                // The map is copied under the lock and formatted outside it, so formatting does
                // not hold the repository lock.
                queueArray = (RealmQueue[]) queues.values().toArray(new RealmQueue[0]);
            }
            String[] formattedArray = new String[queueArray.length];

            for (int i = 0; i < queueArray.length; i++) {
                formattedArray[i] = queueArray[i].format();
            }

            return formattedArray;
        }

        public int getMaxQueueSize() {
            synchronized (RealmQueueRepositoryImpl.this) {
                return maxQueueSize;
            }
        }

        /**
         * The new limit is stored for queues that a later start creates and is pushed to every
         * existing queue at once. Lowering it leaves events already queued in place; new events
         * are refused until a queue drains below the limit.
         */
        public void setMaxQueueSize(int maxQueueSize) {
            synchronized (RealmQueueRepositoryImpl.this) {
                RealmQueueRepositoryImpl.this.maxQueueSize = maxQueueSize;
                RealmQueue[] queueArray = (RealmQueue[]) queues.values().toArray(new RealmQueue[0]);
                for (int i = 0; i < queueArray.length; i++) {
                    queueArray[i].setQueueMaxSize(maxQueueSize);
                }
            }
        }

        public void resetHistoricalMaximum() {
            RealmQueue[] queueArray;
            synchronized (RealmQueueRepositoryImpl.this) {
                queueArray = (RealmQueue[]) queues.values().toArray(new RealmQueue[0]);
            }
            for (int i = 0; i < queueArray.length; i++) {
                queueArray[i].resetHistoricalMaximum();
            }
        }
    }

    public interface AdminMBean {
        String[] getRealmQueues();

        int getMaxQueueSize();

        void setMaxQueueSize(int maxQueueSize);

        void resetHistoricalMaximum();
    }
}
