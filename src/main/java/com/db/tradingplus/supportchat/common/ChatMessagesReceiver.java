package com.db.tradingplus.supportchat.common;

/**
 * Chat message receiver.
 * 
 * <p>
 * Any class willing to receive chat messages should implement this interface.
 * </p>
 */
public interface ChatMessagesReceiver
{           
    /**
     * When a new message arrives this method is invoked.
     * 
     * @param realmName The name of the realm.
     * @param channelName The name of the channel.
     * @param chatMessage The new message.
     */
    void onMessage(
            String realmName, 
            String channelName, 
            ChatMessage chatMessage);
    
    /**
     * When a delivery fails this method is invoked.
     * 
     * @param realmName The name of the realm.
     * @param chatMessage The failed message.
     */
    void onDeliveryFailure(String realmName, ChatMessage chatMessage);
    
    /**
     * When realm is connected online.
     * 
     * @param realmName The name of the realm.
     * @param channelName The name of the channel.
     */
    void onRealmOnline(String realmName, String channelName);    
}
