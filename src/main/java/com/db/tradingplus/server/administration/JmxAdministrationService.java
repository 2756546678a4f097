/*
 * On start, exposes over JMX the admin object of the registry and of each registered service that
 * implements Administrable. On stop, it unregisters every name it added. The list of registered
 * names is shared by start and stop, which are both synchronized.
 */
package com.db.tradingplus.server.administration;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.avalon.framework.activity.Startable;

/**
 * Registers the Admin view of the registry and of every Administrable service created so far with
 * the platform MBean server, named tradingplus:name=&lt;service id&gt;. Started last by the
 * Bootstrapper, so that the services it starts are there.
 */
public class JmxAdministrationService implements Startable {
    private static final Log log = LogFactory.getLog(JmxAdministrationService.class);

    private static final String DOMAIN = "tradingplus";

    private List registeredNames = new ArrayList();

    public synchronized void start() throws Exception {
        Registry registry = Registry.getInstance();
        register("Registry", registry);
        Object[] services = registry.getAll();
        for (int i = 0; i < services.length; i++) {
            // A service's registry id becomes its MBean name, so two services with the same id
            // clash on registration and abort start with an exception.
            register(registry.getId(services[i]), services[i]);
        }
    }

    public synchronized void stop() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (Iterator i = registeredNames.iterator(); i.hasNext();) {
            ObjectName name = (ObjectName) i.next();
            // Checked first so that a name already unregistered elsewhere neither throws nor ends
            // the loop early.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
        }
        registeredNames.clear();
    }

    private void register(String id, Object service) throws Exception {
        if (!(service instanceof Administrable)) {
            return;
        }
        Object admin = ((Administrable) service).getAdmin();
        Class[] interfaces = admin.getClass().getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            // Only the interfaces the admin object's own class implements directly are searched,
            // and the first whose name ends in MBean becomes the management interface. An admin
            // without one is skipped without any log entry.
            if (interfaces[i].getName().endsWith("MBean")) {
                ObjectName name = new ObjectName(DOMAIN, "name", id);
                ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(admin, interfaces[i]), name);
                registeredNames.add(name);
                log.info("Registered " + name);
                return;
            }
        }
    }
}
