/*
 * Hands out one Session per UserPK and creates it on first request. The method is synchronized, so
 * two threads asking for the same user get the same object. Sessions are never removed.
 */
package com.db.tradingplus.server.services.session;

import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.server.domain.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one session per user.
 */
public class SessionRepositoryCache {
    private Map sessionsByUserPK = new HashMap();

    public synchronized Session findOrCreateSessionByUserPK(UserPK userPK) {
        Session session = (Session) sessionsByUserPK.get(userPK);
        if (session == null) {
            session = new Session(userPK);
            sessionsByUserPK.put(userPK, session);
        }
        return session;
    }
}
