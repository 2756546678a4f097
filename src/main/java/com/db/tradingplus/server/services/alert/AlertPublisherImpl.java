/*
 * Publishes alerts as events on a Nirvana topic channel whose name is built from the configured
 * node id. configure must run before start, because start uses nodeId to pick the channel; start
 * builds the channel and publisher factories and obtains the topic publisher. publish works only
 * between a successful start and stop. The object is also its own reconnect handler, so the
 * channel factory reports session loss and recovery back to it.
 */
package com.db.tradingplus.server.services.alert;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.comms.nirvana.DefaultMultiRealmChannelFactory;
import com.db.tradingplus.server.comms.nirvana.DefaultPublisherFactory;
import com.db.tradingplus.server.comms.nirvana.DefaultTopicPublisher;
import com.db.tradingplus.server.domain.Alert;
import com.db.tradingplus.server.services.comms.RealmRepository;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class AlertPublisherImpl implements AlertPublisher, Configurable, Startable, nReconnectHandler {

    // Configured values
    private String nodeId;

    /**
     * Created and started in start and shut down in stop; null outside that window.
     */
    private DefaultPublisherFactory publisherFactory;
    /**
     * Non-null only while started, so publish checks it to detect an unstarted publisher.
     */
    private DefaultTopicPublisher topicPublisher;

    private static final Log log = LogFactory.getLog(AlertServiceImpl.class);

    /**
     * Only the nodeId child is read; it names the alert channel used by start.
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        nodeId = configuration.getChild("nodeId").getValue();
    }

    /**
     * Both the RealmRepository and nodeId must be available by now: the first is looked up in the
     * Registry, the second comes from configure.
     */
    public void start() throws Exception {
        RealmRepository realmRepository = (RealmRepository) Registry.getInstance().lookup(RealmRepository.class.getSimpleName());
        // Passing this as the reconnect handler routes the disconnected, reconnected and tryAgain
        // callbacks to this object.
        ChannelFactory channelFactory = new DefaultMultiRealmChannelFactory(realmRepository.getClientRealmUrls(), realmRepository.getNirvanaAcl(), this);
        publisherFactory = new DefaultPublisherFactory(channelFactory);
        // The factory is started before a topic publisher is requested from it.
        publisherFactory.start();
        topicPublisher = (DefaultTopicPublisher) publisherFactory.getNirvanaTopicPublisher(ChannelNameFactory.createISGAlertChannel(nodeId));
    }

    /**
     * Does nothing if start never got as far as creating the publisher factory, and calling it
     * twice is harmless because the fields are cleared.
     */
    public void stop() {
        if (publisherFactory != null) {
            // The topic publisher, if start created it, is disposed before its factory shuts down.
            if (topicPublisher != null) topicPublisher.dispose();
            publisherFactory.shutdown();
            topicPublisher = null;
            publisherFactory = null;
        }
    }

    /**
     * Fails with a RuntimeException, not a CommsException, when called before start or after stop.
     */
    public void publish(Alert alert) throws CommsException {
        if (topicPublisher == null) {
            throw new RuntimeException("Alert publisher is not started");
        }
        // Every event carries the property msg=alert alongside the alert's transfer object.
        nEventProperties properties = new nEventProperties();
        properties.put("msg", "alert");
        topicPublisher.publish(alert.createTO(), properties);
    }

    public void disconnected(nSession session) {
        log.error("ISG alert publisher disconnected from Nirvana");
    }

    public void reconnected(nSession session) {
        log.error("ISG alert publisher reconnected from Nirvana");
    }

    /**
     * Returns true on every call, so the session is never told to give up retrying.
     */
    public boolean tryAgain(nSession session) {
        return true;
    }
}
