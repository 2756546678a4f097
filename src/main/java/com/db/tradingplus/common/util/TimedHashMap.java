/*
 * Stores each value beside an expiry time of put time plus the time to live, and a repeated put
 * renews it. Expired entries are removed lazily, only when containsKey finds them, and with no get
 * the map serves as a timed membership check.
 */
package com.db.tradingplus.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map whose entries are gone once their time to live, counted from the put, is up.
 */
public class TimedHashMap {
    private long timeToLive;
    private Map values = new HashMap();
    private Map expiryTimes = new HashMap();

    public TimedHashMap(long timeToLiveMillis) {
        this.timeToLive = timeToLiveMillis;
    }

    public synchronized Object put(Object key, Object value) {
        expiryTimes.put(key, new Long(System.currentTimeMillis() + timeToLive));
        return values.put(key, value);
    }

    public synchronized boolean containsKey(Object key) {
        Long expiryTime = (Long) expiryTimes.get(key);
        if (expiryTime == null) {
            return false;
        }
        // At exactly the expiry instant the entry already counts as gone.
        if (System.currentTimeMillis() >= expiryTime.longValue()) {
            expiryTimes.remove(key);
            values.remove(key);
            return false;
        }
        return true;
    }
}
