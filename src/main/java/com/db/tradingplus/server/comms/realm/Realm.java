package com.db.tradingplus.server.comms.realm;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.server.comms.nirvana.DefaultMultiRealmChannelFactory;

/**
 * A realm, by its URL, with a channel factory on it.
 */
public class Realm {
    private String url;
    private DefaultMultiRealmChannelFactory session;

    public Realm(String url, String nirvanaUser) {
        this.url = url;
        this.session = new DefaultMultiRealmChannelFactory(new String[] {url}, nirvanaUser, null);
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return url;
    }

    public ChannelFactory getSession() {
        return session;
    }

    public boolean isConnected() {
        return session.isConnected(url);
    }

    public void close() {
        session.close();
    }

    public String toString() {
        return url;
    }
}
