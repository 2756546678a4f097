/*
 * Checks server start-up against a live realm, and Main's command-line handling in child JVMs.
 * RecordingService entries in the registry append "start" or "stop" plus their registry id to a
 * shared list, from which the first test reads the start order and the reverse stop order of the
 * "Boot" service. The second runs Main with help, a bad option and an unknown boot name, and
 * checks exit codes and output.
 */
package com.db.tradingplus.server.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.RealmTestSupport;
import com.db.tradingplus.common.permission.TPlusActivity;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.services.alert.AlertService;
import com.db.tradingplus.server.services.alert.AlertServiceMock;
import com.db.tradingplus.server.services.nullservice.NullService;
import com.zalvavio.nirvana.realm.RealmServer;

import java.io.File;
import java.util.Arrays;

import org.apache.avalon.framework.activity.Startable;
import org.junit.Test;

public class MainTest {
    @Test
    public void startsFromTheRegistryAndStopsInReverseOrder() throws Exception {
        RealmServer realm = RealmTestSupport.startRealm();
        // The realm is stopped in finally even when a check fails.
        try {
            RealmTestSupport.startServer(realm);
            // Services start in registry order; the namespaced one is reported by its full
            // "server/ns/" id.
            assertEquals(Arrays.asList("start First", "start server/ns/Second"), RecordingService.EVENTS);
            assertTrue(Registry.getInstance().lookup("Chat") instanceof NullService);
            // server.conf was loaded into the system properties
            assertTrue(new GlobalPermissionsServiceImpl().isGranted(TPlusActivity.FI));

            ((Startable) Registry.getInstance().lookup("Boot")).stop();
            // Stopping Boot stops its services in reverse start order.
            assertEquals(Arrays.asList("start First", "start server/ns/Second", "stop server/ns/Second", "stop First"),
                         RecordingService.EVENTS);
            assertTrue(AlertService.getInstance() instanceof AlertServiceMock);
        } finally {
            realm.stop();
        }
    }

    /**
     * Runs Main in a fresh JVM with this JVM's java binary and class path, so an exit in Main
     * cannot end the test JVM; stderr is merged into stdout, and the result is the exit code as
     * text and the output.
     */
    private static String[] runMain(String... args) throws Exception {
        // Four fixed slots: java binary, "-cp", class path, main class; the caller's arguments
        // follow.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Main.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot block the child.
        String output = new String(process.getInputStream().readAllBytes());
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    @Test
    public void helpBadOptionAndUnknownServiceEndTheProcess() throws Exception {
        // a single argument is taken as the boot name, so -help comes with another option
        String[] help = runMain("-help", "-boot", "Boot");
        assertEquals("0", help[0]);
        assertTrue(help[1], help[1].contains("-registryconf"));

        String[] badOption = runMain("-boot", "Boot", "-bogus");
        assertEquals("1", badOption[0]);
        assertTrue(badOption[1], badOption[1].contains("Parsing failed"));

        String[] unknown = runMain("-registryconf", "registry-server-ns.xml", "-serverconf", "test-server.conf", "-boot", "Nope");
        // An unknown boot name ends with exit code 255 and a message naming it.
        assertEquals("255", unknown[0]);
        assertTrue(unknown[1], unknown[1].contains("Can't find configuration for Nope"));
    }
}
