/*
 * Checks Registry lookups against offline-registry.xml. A configured service is built on first
 * lookup and then reused, and getId maps an instance back to its name. A name of the form
 * "offline/<ns>/Name" is looked up in a separate file per namespace, and aliases give a second
 * name for a service. The registry is one instance for the process, so services built here persist
 * across tests.
 */
package com.db.tradingplus.server.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.services.nullservice.NullService;
import com.db.tradingplus.server.services.thread.ThreadPoolService;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegistryImplTest {
    private static Registry registry;

    @BeforeClass
    public static void useRegistry() {
        // Set before getInstance so the registry reads this file.
        System.setProperty("server.registry.file", "offline-registry.xml");
        registry = Registry.getInstance();
    }

    @Test
    public void createsAConfiguredServiceOnceAndKnowsItsName() {
        Object pool = registry.lookup("Pool");
        assertTrue(pool instanceof ThreadPoolService);
        assertSame(pool, registry.lookup("Pool"));
        assertEquals("Pool", registry.getId(pool));
        // Objects the registry did not create have no id, and an unconfigured name throws
        // IllegalArgumentException.
        assertThrows(RuntimeException.class, () -> registry.getId(new Object()));
        assertThrows(IllegalArgumentException.class, () -> registry.lookup("Missing"));
    }

    @Test
    public void namespacedNamesComeFromTheirOwnFileWithThePrefix() {
        Object service = registry.lookup("offline/ns/Svc");
        assertTrue(service instanceof NullService);
        assertEquals("offline/ns/Svc", registry.getId(service));
        // The short name alone is not registered; only the prefixed form is.
        assertThrows(IllegalArgumentException.class, () -> registry.lookup("Svc"));

        // A namespace with no file of its own fails, with the IOException as the cause.
        RuntimeException missingFile = assertThrows(RuntimeException.class, () -> registry.lookup("offline/none/Svc"));
        assertTrue(missingFile.getCause() instanceof IOException);
        // Two entries for one name in a namespace file fail at lookup.
        RuntimeException duplicate = assertThrows(RuntimeException.class, () -> registry.lookup("offline/dup/Svc"));
        assertTrue(duplicate.getMessage(), duplicate.getMessage().contains("duplicate entries for service 'offline/dup/Svc'"));
    }

    @Test
    public void anAliasResolvesToItsServiceUntilRemoved() {
        // The alias points at an existing name, and lookup through it yields the same instance
        // until unalias.
        registry.alias("Nickname", "offline/ns/Svc");
        assertSame(registry.lookup("offline/ns/Svc"), registry.lookup("Nickname"));
        registry.unalias("Nickname");
        assertThrows(IllegalArgumentException.class, () -> registry.lookup("Nickname"));
    }
}
