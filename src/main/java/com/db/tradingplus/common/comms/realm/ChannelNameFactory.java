/*
 * Builds the channel paths used on the realms: two fixed channels, plus per-node and per-client
 * channels formed by appending the ids as path segments.
 */
package com.db.tradingplus.common.comms.realm;

/**
 * Names of the channels on the realms.
 */
public class ChannelNameFactory {
    public static String createMessagesChannel() {
        return "/tplus/messages";
    }

    public static String createPositionChannel() {
        return "/tplus/position";
    }

    public static String createClientMessagesChannel(String nodeId, String clientId) {
        return "/tplus/client/" + nodeId + "/" + clientId;
    }

    public static String createISGAlertChannel(String nodeId) {
        return "/tplus/isg/alert/" + nodeId;
    }
}
