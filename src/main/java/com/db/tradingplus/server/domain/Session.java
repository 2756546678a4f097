/*
 * One user's session. It counts as logged in exactly when a session key has been set. The key
 * methods are synchronized, so a login on one thread is seen by other threads; login(null) makes
 * the session logged out again.
 */
package com.db.tradingplus.server.domain;

import com.db.tradingplus.common.domain.pk.UserPK;

/**
 * A user's server session.
 */
public class Session {
    private UserPK userPK;
    private byte[] sessionKey;

    public Session(UserPK userPK) {
        this.userPK = userPK;
    }

    public synchronized boolean isLoggedIn() {
        return sessionKey != null;
    }

    public synchronized byte[] getSessionKey() {
        return sessionKey;
    }

    public synchronized void login(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String toString() {
        return "Session " + userPK + (isLoggedIn() ? " logged in" : "");
    }
}
