/*
 * Parses Main's command-line options with commons-cli and passes the results on as JVM system
 * properties. The registry file, server config and registry class get defaults when not given. The
 * boot name does not, so leaving it out means no service is booted. Help and parse errors end the
 * JVM from inside parse.
 */
package com.db.tradingplus.server.system;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Helper class for the <code>Main</code> class.
 * 
 *
 */
public class MainCommandLine implements CommandLineHelper
{
    /**
     * These are the names of system properties, not values; Main and RegistryImpl read them back
     * with System.getProperty.
     */
    public static String SYSTEM_REGISTRY_FILE = "server.registry.file";
    public static String SYSTEM_REGISTRY_CLASS = "server.registry.class";
    public static String SYSTEM_BOOT_NAME = "server.boot.name";
    public static String SYSTEM_SERVER_CONFIG = "server.config.file";
    
    private Options options;
    
    /**
     * OptionBuilder keeps pending settings in static state that each create call uses and then
     * resets. The calls for one option must therefore come together before its create, and
     * building options from other threads at the same time can mix them up.
     */
    public MainCommandLine()
    {
        OptionBuilder.withDescription("show this help message");
        Option help = OptionBuilder.create("help");
        OptionBuilder.withArgName("registry config file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("registry config file");
        Option registryFile = OptionBuilder.create("registryconf");
        OptionBuilder.withArgName("server config file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("server config file");
        Option conf = OptionBuilder.create("serverconf");
        OptionBuilder.withArgName("boot");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("boot service name");
        Option boot = OptionBuilder.create("boot");
        OptionBuilder.withArgName("registry class");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("registry class");
        Option registryClass = OptionBuilder.create("registryclass");
        
        options = new Options();
        options.addOption(help);
        options.addOption(registryFile);
        options.addOption(conf);
        options.addOption(boot);
        options.addOption(registryClass);
    }    
    
    public void parse(String[] args)
    {        
        CommandLineParser parser = new BasicParser();        
        
        try 
        {
            CommandLine line = parser.parse(options, args);
            
            // Help is checked first, so it prints usage and exits with status 0 before any
            // property is set.
            if (line.hasOption("help")) 
            {
                showUsage();
                System.exit(0);
            }
            
            if (line.hasOption("registryconf"))
            {
                String registry = line.getOptionValue("registryconf");
                System.setProperty(SYSTEM_REGISTRY_FILE, registry);
            }
            else
            {
                // The default equals RegistryImpl's own fallback when this property is unset.
                System.setProperty(SYSTEM_REGISTRY_FILE, "registry.xml");
            }
            
            if (line.hasOption("serverconf"))
            {
                String server = line.getOptionValue("serverconf");
                System.setProperty(SYSTEM_SERVER_CONFIG, server);
            }
            else
            {
                System.setProperty(SYSTEM_SERVER_CONFIG, "server.conf");
            }

            // No default here; without this option the boot property stays unset unless it was set
            // elsewhere.
            if (line.hasOption("boot"))
            {
                String boot = line.getOptionValue("boot");
                System.setProperty(SYSTEM_BOOT_NAME, boot);
            }

            if (line.hasOption("registryclass"))
            {
                String registryClass = line.getOptionValue("registryclass");
                System.setProperty(SYSTEM_REGISTRY_CLASS, registryClass);
            }
            else
            {
                // By default the registry class is RegistryImpl.
                System.setProperty(SYSTEM_REGISTRY_CLASS, "com.db.tradingplus.server.system.RegistryImpl");
            }
        }
        catch( ParseException exp ) 
        {
            System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
            exp.printStackTrace(System.err);
            // Unknown options or a missing option argument end the JVM with status 1 after the
            // error is printed.
            System.exit(1);
        }        
    }
    
    public void showUsage()
    {
        HelpFormatter formatter = new HelpFormatter();
        // The usage line shows the Main class name, since these options belong to that entry
        // point.
        formatter.printHelp( "com.db.tradingplus.server.system.Main", options );
    }
}
