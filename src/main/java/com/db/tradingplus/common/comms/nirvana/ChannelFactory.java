/*
 * Turns a channel name into a ChannelWrapper, or fails with CommsException.
 */
package com.db.tradingplus.common.comms.nirvana;

import com.db.tradingplus.common.comms.CommsException;

/**
 * Gives channels by name.
 */
public interface ChannelFactory {
    ChannelWrapper create(String channelName) throws CommsException;
}
