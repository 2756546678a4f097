/*
 * Pairs a client id with a node id and is built only through valueOf. With no equals or hashCode,
 * two keys with the same ids are different map keys; toString gives clientId@nodeId.
 */
package com.db.tradingplus.common.domain.pk;

import java.io.Serializable;

/**
 * Identifies a client on a node.
 */
public class ClientPK implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clientId;
    private String nodeId;

    private ClientPK(String clientId, String nodeId) {
        this.clientId = clientId;
        this.nodeId = nodeId;
    }

    public static ClientPK valueOf(String clientId, String nodeId) {
        return new ClientPK(clientId, nodeId);
    }

    public String getClientId() {
        return clientId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String toString() {
        return clientId + "@" + nodeId;
    }
}
