/*
 * Pairs a user id with a node id and is built only through valueOf. It compares by both ids, so it
 * can serve as a map key; toString gives userId@nodeId.
 */
package com.db.tradingplus.common.domain.pk;

import java.io.Serializable;

/**
 * Identifies a user on a node.
 */
public class UserPK implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String nodeId;

    private UserPK(String userId, String nodeId) {
        this.userId = userId;
        this.nodeId = nodeId;
    }

    public static UserPK valueOf(String userId, String nodeId) {
        return new UserPK(userId, nodeId);
    }

    public String getUserId() {
        return userId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public boolean equals(Object o) {
        if (!(o instanceof UserPK)) {
            return false;
        }
        UserPK other = (UserPK) o;
        // Both ids must be non-null here and in hashCode, or a NullPointerException follows.
        return userId.equals(other.userId) && nodeId.equals(other.nodeId);
    }

    public int hashCode() {
        return userId.hashCode() * 31 + nodeId.hashCode();
    }

    public String toString() {
        return userId + "@" + nodeId;
    }
}
