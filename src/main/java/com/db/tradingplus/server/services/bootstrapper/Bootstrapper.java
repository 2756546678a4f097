package com.db.tradingplus.server.services.bootstrapper;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * This class is responsible for starting the services at server startup,
 * and consequently stopping them at server shutdown.
 * The services are chosen according to the xml configuration.
 */
public class Bootstrapper implements Configurable, Startable {
    private String bootstrapperName;
    private String[] serviceNames;
    private Object[] services;
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Makes the enabled bootstrapper rules take effect by reading the XML configuration.
     * Stores the names of the services to be started later.
     * @param avalonConfiguration - XML configuration of the bootstrapper.
     * @throws ConfigurationException in case of invalid configurations
     */
    public synchronized void configure(Configuration avalonConfiguration) throws ConfigurationException {
        // A missing "name" attribute makes getAttribute throw ConfigurationException, so
        // configuration fails before any service is read.
        bootstrapperName = avalonConfiguration.getAttribute("name");
        Configuration[] childConfigurations = avalonConfiguration.getChildren("start");
        List serviceNameList = new ArrayList();
        for (int i=0; i<childConfigurations.length; i++) {
            Configuration config = childConfigurations[i];
            String name = config.getAttribute("service");
            // Boolean.valueOf yields true only for "true" in any case; any other value, such as
            // "yes" or "1", leaves the service disabled.
            boolean enable = Boolean.valueOf(config.getAttribute("enable")).booleanValue();
            if (enable) {
                serviceNameList.add(name);
            }
        }
        // Only enabled entries survive, in configuration order; that order is the start order and,
        // reversed, the stop order.
        serviceNames = (String[]) serviceNameList.toArray(new String[0]);
        // Sized like serviceNames so that index i refers to the same service in both arrays.
        services = new Object[serviceNames.length];
    }

    /**
     * This method starts the services that were stored by the method "configure", in their respective order.
     */
    public synchronized void start() throws Exception {
        log.info(bootstrapperName + " starting");
        for (int i = 0; i < serviceNames.length; i++) {
            String name = serviceNames[i];
            // The registry name must match the "service" attribute; a service that is not
            // Startable is still recorded so that indexes stay aligned.
            Object service = Registry.getInstance().lookup(name);
            services[i] = service;
            if (service instanceof Startable) {
                log.info("Starting service " + name);
                Startable startable = (Startable) service;
                // An exception here aborts start, and services already started stay recorded in
                // services so that stop can still stop them.
                startable.start();
            }
        }
        log.info(bootstrapperName + " started");
    }

    /**
     * This method stops the services in the reverse order they were started.
     */
    public synchronized void stop() throws Exception {
        // Walking backwards stops later services before the earlier ones they may depend on.
        for (int i = services.length - 1; i >= 0; i--) {
            Object service = services[i];
            if (service != null && service instanceof Startable) {
                Startable startable = (Startable) service;
                log.info("Stopping service " + serviceNames[i]);
                try {
                    startable.stop();
                    // Cleared only on success, so a repeated stop retries just the services that
                    // failed.
                    services[i] = null;
                } catch (Exception e) {
                    // A failure is logged and not rethrown, so one service cannot prevent the rest
                    // from stopping.
                    log.error("Could not stop service " + serviceNames[i], e);
                }
            }
        }
    }
}
