/*
 * Ties one realm URL to its own DefaultMultiRealmChannelFactory, built on a one-element URL list
 * with the given user. The URL is also the key and the display text. Connection state is asked of
 * the factory for that URL, and close closes the factory.
 */
package com.db.tradingplus.server.comms.realm;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.server.comms.nirvana.DefaultMultiRealmChannelFactory;

/**
 * A realm, by its URL, with a channel factory on it.
 */
public class Realm {
    private String url;
    private DefaultMultiRealmChannelFactory channelFactory;

    public Realm(String url, String nirvanaUser) {
        this.url = url;
        // No reconnect handler is passed here, unlike the log monitor, which passes itself in this
        // position.
        this.channelFactory = new DefaultMultiRealmChannelFactory(new String[] {url}, nirvanaUser, null);
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return url;
    }

    public ChannelFactory getSession() {
        return channelFactory;
    }

    public boolean isConnected() {
        return channelFactory.isConnected(url);
    }

    public void close() {
        channelFactory.close();
    }

    public String toString() {
        return url;
    }
}
