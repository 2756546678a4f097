package com.db.tradingplus.server.comms.nirvana;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.comms.nirvana.ChannelWrapper;
import com.db.tradingplus.common.comms.nirvana.SingleRealmChannelWrapper;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A channel factory with one Nirvana session per realm. Sessions are opened on first use. With a
 * reconnect handler, a session that has dropped is reconnecting, not dead: it is kept, and the
 * channels handed out on it go on once it is back. Without one, it is opened again. For one realm
 * the channels are SingleRealmChannelWrappers; for several, a channel acts on every realm.
 */
public class DefaultMultiRealmChannelFactory implements ChannelFactory {
    /**
     * With no URLs, create gives a wrapper whose calls do nothing and succeed.
     */
    private String[] realmUrls;
    private String nirvanaUser;
    private nReconnectHandler reconnectHandler;
    private Map sessionsByUrl = new HashMap();

    public DefaultMultiRealmChannelFactory(String[] realmUrls, String nirvanaUser, nReconnectHandler reconnectHandler) {
        this.realmUrls = realmUrls;
        this.nirvanaUser = nirvanaUser;
        this.reconnectHandler = reconnectHandler;
    }

    public ChannelWrapper create(String channelName) throws CommsException {
        if (realmUrls.length == 1) {
            try {
                // The channel is looked up once here and bound to the session of that moment.
                return new SingleRealmChannelWrapper(findChannel(realmUrls[0], channelName));
            } catch (nBaseClientException e) {
                throw new CommsException("Could not find channel " + channelName + " at realm " + realmUrls[0], e);
            }
        }
        // The multi-realm wrapper looks the channel up on every call, so it uses whatever session
        // getSession holds then.
        return new MultiRealmChannelWrapper(channelName);
    }

    /**
     * Whether a session to the realm is open or can be opened now.
     */
    public boolean isConnected(String realmUrl) {
        // May open a session as a side effect.
        try {
            return getSession(realmUrl).isConnected();
        } catch (nBaseClientException e) {
            return false;
        }
    }

    public synchronized void close() {
        for (Iterator i = sessionsByUrl.values().iterator(); i.hasNext();) {
            ((nSession) i.next()).close();
        }
        // A later call opens new sessions.
        sessionsByUrl.clear();
    }

    private nChannel findChannel(String realmUrl, String channelName) throws nBaseClientException {
        nChannelAttributes attributes = new nChannelAttributes();
        attributes.setName(channelName);
        // The lookup runs outside the factory's lock; only getSession is synchronized.
        return getSession(realmUrl).findChannel(attributes);
    }

    private synchronized nSession getSession(String realmUrl) throws nBaseClientException {
        nSession session = (nSession) sessionsByUrl.get(realmUrl);
        // With a reconnect handler the session is kept while it reconnects. Without one, a
        // disconnected session is closed and replaced.
        if (session != null && (session.isConnected() || reconnectHandler != null)) {
            return session;
        }
        if (session != null) {
            session.close();
            sessionsByUrl.remove(realmUrl);
        }
        session = nSessionFactory.create(new nSessionAttributes(new String[] {realmUrl}), reconnectHandler, nirvanaUser);
        // If init throws, nothing is stored, and the next call tries again.
        session.init();
        sessionsByUrl.put(realmUrl, session);
        return session;
    }

    /**
     * A channel on every realm: each call is made on all of them, and the first failure is thrown
     * after the others have been tried.
     */
    private class MultiRealmChannelWrapper implements ChannelWrapper {
        private static final int ADD = 0;
        private static final int REMOVE = 1;
        private static final int PUBLISH = 2;

        private String channelName;

        MultiRealmChannelWrapper(String channelName) {
            this.channelName = channelName;
        }

        public void addSubscriber(nEventListener listener) throws nBaseClientException {
            onEveryRealm(ADD, listener, null);
        }

        public void removeSubscriber(nEventListener listener) throws nBaseClientException {
            onEveryRealm(REMOVE, listener, null);
        }

        public void publish(nConsumeEvent event) throws nBaseClientException {
            onEveryRealm(PUBLISH, null, event);
        }

        /**
         * A failure on one realm does not stop the others, and later failures are dropped. So a
         * thrown exception can follow a publish that some realms took.
         */
        private void onEveryRealm(int call, nEventListener listener, nConsumeEvent event) throws nBaseClientException {
            nBaseClientException failure = null;
            for (int i = 0; i < realmUrls.length; i++) {
                try {
                    nChannel channel = findChannel(realmUrls[i], channelName);
                    if (call == ADD) {
                        channel.addSubscriber(listener);
                    } else if (call == REMOVE) {
                        channel.removeSubscriber(listener);
                    } else {
                        channel.publish(event);
                    }
                } catch (nBaseClientException e) {
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }
}
