/*
 * Lets callers subscribe, unsubscribe and publish on a channel without knowing how many realms
 * back it; each call may throw the Nirvana client's nBaseClientException.
 */
package com.db.tradingplus.common.comms.nirvana;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;

/**
 * A channel on one or more realms.
 */
public interface ChannelWrapper {
    void addSubscriber(nEventListener listener) throws nBaseClientException;

    void removeSubscriber(nEventListener listener) throws nBaseClientException;

    void publish(nConsumeEvent event) throws nBaseClientException;
}
