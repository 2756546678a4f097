package com.db.tradingplus.server.system;

/**
 * Interface for command line tools.
 * 
 *
 */
public interface CommandLineHelper
{
    /**
     * Perform all preliminary actions
     * 
     * @param args arguments passed in from the command line
     */
    void parse(String[] args);
    
    /**
     * Provide information about the options that are allowed
     */
    void showUsage();
}
