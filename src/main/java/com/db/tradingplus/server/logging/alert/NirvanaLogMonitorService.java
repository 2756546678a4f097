/*
 * Installs a log4j appender on the root logger that forwards log events to realm channels, one
 * channel per configured level. configure only records the pattern, the prefix and the level
 * entries, so it must run before start. start looks up the RealmRepository and opens a publisher
 * factory on the local realm URL, with the configured user and this object as reconnect handler.
 * It then builds a table from level name to publisher and sets the appender threshold to the least
 * severe configured level. stop detaches the appender before it disposes the publishers.
 */
package com.db.tradingplus.server.logging.alert;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.comms.nirvana.DefaultMultiRealmChannelFactory;
import com.db.tradingplus.server.comms.nirvana.DefaultPublisherFactory;
import com.db.tradingplus.server.services.comms.RealmRepository;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;

import java.util.Hashtable;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sends log events to Nirvana on the local realm: each configured &lt;level name="ERROR"
 * channel="..."/&gt; gets its own channel, and events below the lowest configured level are not
 * sent. The message is laid out by NirvanaLogMonitorPatternLayout with the configured pattern and
 * messagePrefix. It is the reconnect handler of its session, which tries again for as long as the
 * realm is away.
 */
public class NirvanaLogMonitorService implements Configurable, Startable, nReconnectHandler {
    private static final Log log = LogFactory.getLog(NirvanaLogMonitorService.class);

    private String pattern;
    private String messagePrefix;
    /**
     * The name and channel attributes of these entries are read only in start, so a missing
     * attribute fails there rather than in configure.
     */
    private Configuration[] levels;

    private DefaultPublisherFactory publisherFactory;
    private NirvanaLogMonitorAppender appender;

    public void configure(Configuration configuration) throws ConfigurationException {
        pattern = configuration.getChild("pattern").getValue();
        // The prefix defaults to empty; pattern has no default, so configure fails when the
        // pattern value is missing.
        messagePrefix = configuration.getChild("messagePrefix").getValue("");
        levels = configuration.getChildren("level");
    }

    public synchronized void start() throws Exception {
        RealmRepository realmRepository = (RealmRepository) Registry.getInstance().lookup("RealmRepository");
        publisherFactory = new DefaultPublisherFactory(new DefaultMultiRealmChannelFactory(
            new String[] {realmRepository.getLocalRealmUrl()}, realmRepository.getNirvanaAcl(), this));
        publisherFactory.start();

        Hashtable topicPublishers = new Hashtable();
        // Starts at OFF, the most severe bound, so the first ordinary configured level replaces
        // it. With no level entries the threshold stays OFF and nothing is forwarded.
        Level threshold = Level.OFF;
        for (int i = 0; i < levels.length; i++) {
            // log4j's toLevel falls back to DEBUG for a name it does not recognise, so a misspelt
            // name is routed as DEBUG.
            Level level = Level.toLevel(levels[i].getAttribute("name"));
            // Keyed by the level's canonical text, so "warn" is stored as "WARN". When two entries
            // name the same level, the later channel wins, though a publisher is still created for
            // both.
            topicPublishers.put(level.toString(), publisherFactory.getNirvanaTopicPublisher(levels[i].getAttribute("channel")));
            // Keeps the least severe level seen. Example: with ERROR then INFO configured, INFO is
            // not at or above ERROR, so the threshold becomes INFO and DEBUG events are blocked.
            if (!level.isGreaterOrEqual(threshold)) {
                threshold = level;
            }
        }

        appender = new NirvanaLogMonitorAppender(topicPublishers);
        appender.setName("NirvanaLogMonitor");
        appender.setLayout(new NirvanaLogMonitorPatternLayout(pattern, messagePrefix));
        appender.setThreshold(threshold);
        // On the root logger, so it receives events from every logger that propagates to the root.
        Logger.getRootLogger().addAppender(appender);
    }

    public synchronized void stop() throws Exception {
        // Null means start never ran or stop already ran, so repeated stops do not shut the
        // publishers down twice.
        if (appender != null) {
            Logger.getRootLogger().removeAppender(appender);
            appender = null;
            publisherFactory.shutdown();
        }
    }

    public void disconnected(nSession session) {
        log.error("Log monitor disconnected from Nirvana");
    }

    public void reconnected(nSession session) {
        log.error("Log monitor reconnected to Nirvana");
    }

    public boolean tryAgain(nSession session) {
        return true;
    }
}
