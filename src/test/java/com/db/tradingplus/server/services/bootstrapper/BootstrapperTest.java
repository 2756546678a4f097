/*
 * Tests the "Boot" and "BrokenBoot" bootstrappers defined in the offline registry, which start and
 * stop Recorder services configured there. Each Recorder appends "start name" or "stop name" to
 * one static list before it may throw, so the list holds the order of every attempt, failed ones
 * included. Services start in their configured order and stop in reverse. A stop that throws does
 * not keep the others from stopping, and a later stop retries only the one that failed. After a
 * failing start, stop covers every service started so far, including the one whose start threw.
 */
package com.db.tradingplus.server.services.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.db.tradingplus.common.system.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BootstrapperTest {
    /**
     * Static because the registry, not the test, creates the Recorder instances; it is cleared
     * before each test.
     */
    static final List<String> events = new ArrayList<>();

    /** A service that records its starts and stops, and fails them when configured to. */
    public static class Recorder implements Configurable, Startable {
        private String name;
        private boolean failStart;
        private boolean failStop;

        public void configure(Configuration config) throws org.apache.avalon.framework.configuration.ConfigurationException {
            name = config.getAttribute("name");
            // Missing failStart or failStop elements read as false through the default value.
            failStart = config.getChild("failStart").getValueAsBoolean(false);
            failStop = config.getChild("failStop").getValueAsBoolean(false);
        }

        public void start() throws Exception {
            events.add("start " + name);
            // The attempt is recorded before the throw, so failed starts still appear in events.
            if (failStart) throw new Exception("start " + name);
        }

        public void stop() throws Exception {
            events.add("stop " + name);
            if (failStop) throw new Exception("stop " + name);
        }
    }

    @BeforeClass
    public static void useRegistry() {
        // The registry file must be named before any test's first lookup.
        System.setProperty("server.registry.file", "offline-registry.xml");
    }

    @Before
    public void clearEvents() {
        events.clear();
    }

    @Test
    public void aFailingStopDoesNotStopTheOthersAndIsRetried() throws Exception {
        Startable boot = (Startable) Registry.getInstance().lookup("Boot");

        boot.start();
        assertEquals(Arrays.asList("start First", "start FailingStop", "start Last"), events);
        events.clear();
        boot.stop();
        assertEquals(Arrays.asList("stop Last", "stop FailingStop", "stop First"), events);
        events.clear();
        // Only FailingStop is stopped again, because its earlier stop threw, while First and Last
        // had stopped cleanly.
        boot.stop();
        assertEquals(Arrays.asList("stop FailingStop"), events);
    }

    @Test
    public void servicesStartedBeforeAFailingStartAreStillStopped() throws Exception {
        Startable boot = (Startable) Registry.getInstance().lookup("BrokenBoot");
        // Early starts and then FailingStart throws. The stop that follows stops FailingStart and
        // then Early, in reverse order.
        assertThrows(Exception.class, boot::start);
        boot.stop();
        assertEquals(Arrays.asList("start Early", "start FailingStart", "stop FailingStart", "stop Early"), events);
    }
}
