/*
 * Does nothing but stand in a service slot: configure records the configured "name" attribute,
 * start only logs that name, and stop does nothing, so configure must run before start or the log
 * shows "null".
 */
package com.db.tradingplus.server.services.nullservice;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class NullService implements Configurable, Startable {
    private String serviceName;
    private static final Log log = LogFactory.getLog(NullService.class);

    public void configure(Configuration avalonConfiguration) throws ConfigurationException {
        serviceName = avalonConfiguration.getAttribute("name");
    }

    public void start() throws Exception {
        log.info(serviceName + " is aliased to NullService");
    }

    /**
     * Empty because start acquires nothing, so any stop call has no effect.
     */
    public void stop() throws Exception {
    }
}
