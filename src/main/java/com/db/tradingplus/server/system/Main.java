/*
 * Starts the server from the command line. Startup sets up system properties and logging, then
 * looks up a named Startable service in the Registry and starts it. A shutdown hook is added to
 * stop that service when the JVM exits. The static log and boot fields are shared between startup
 * and the hook thread.
 */
package com.db.tradingplus.server.system;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.util.SystemUtils;

import org.apache.avalon.framework.activity.Startable;
import org.apache.log4j.PropertyConfigurator;

/**
 * Start-up class for the server components
 *
 */
public class Main {
        private static Log           log;
        private static Startable     boot;
        
        public static void main(String[] args) {
                try {
                        // A single argument is taken as the boot service name. That path skips
                        // option parsing, log factory setup, property loading and log4j
                        // configuration.
                        if (args.length == 1) {
                                System.setProperty(MainCommandLine.SYSTEM_BOOT_NAME, args[0]);
                        } else {
                                CommandLineHelper commandLineHelper = new MainCommandLine();
                                commandLineHelper.parse(args);
                        
                                // Must run before getLog below so the logging facade uses the
                                // Log4J-backed factory.
                                LogFactory.initialize("com.db.tradingplus.server.logging.Log4JLogFactory");
        
                                String config = System.getProperty(MainCommandLine.SYSTEM_SERVER_CONFIG);
                                SystemUtils.loadProperties(config);
                                
                                // log4j is configured from system properties only when no
                                // log4j.configuration property names a config source.
                                if (System.getProperty("log4j.configuration") == null) {
                                        PropertyConfigurator.configure(System.getProperties());
                                }
                        }
                        
                        log = LogFactory.getLog(Main.class);
        
                        bootstrap();
        
                        log.info("=================================");
                        log.info("======= Server has started ======");
                        log.info("=================================");
        
                        // Shutdown hook to mop up if the OS shuts down.
                        // This code is executed in a separate thread.
                        Runtime.getRuntime().addShutdownHook(new Thread("Main.Shutdown") {
                                // Runs on the hook thread at JVM exit. boot is still null if no
                                // boot name was given, and stop failures are ignored so shutdown
                                // goes on.
                                public void run() {
                                        log.info("TheServer is being shutdown by OS shutdown hook");
                                        try {
                                                if (boot != null) {
                                                        boot.stop();
                                                }
                                        } catch (Exception e) {
                                        }
                                }
                        });
                } catch (Throwable e) {
                        e.printStackTrace();
                        // the log may not be set up yet if start-up failed early
                        if (log != null) {
                                log.error("Failed to startup TheServer due to error " + e.getMessage(), e);
                        }
                        // Any startup failure, including a failed boot lookup or start, ends the
                        // JVM with status -1.
                        System.exit(-1);
                }
        }
        
        /**
         * With no boot name set, nothing is looked up or started. Otherwise the registry entry
         * must implement Startable, or the cast fails.
         */
        public static void bootstrap() throws Exception {
                String bootName = System.getProperty(MainCommandLine.SYSTEM_BOOT_NAME);
                if (bootName == null) {
                        return;
                }
                
                boot = (Startable)Registry.getInstance().lookup(bootName);
                boot.start();
        }
}
