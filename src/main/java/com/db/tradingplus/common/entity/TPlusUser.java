/*
 * Holds a user id with the id of its client, but only the client id has a getter; toString shows
 * both, so user u1 of client c1 prints as u1 (c1).
 */
package com.db.tradingplus.common.entity;

import java.io.Serializable;

/**
 * A user and the client it belongs to.
 */
public class TPlusUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String clientId;

    public TPlusUser(String userId, String clientId) {
        this.userId = userId;
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public String toString() {
        return userId + " (" + clientId + ")";
    }
}
