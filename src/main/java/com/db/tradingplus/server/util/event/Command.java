package com.db.tradingplus.server.util.event;

/**
 * Abstraction of a command implemented along the lines of the GoF command pattern. 
 */
public interface Command
{
    /**
     * Execute anything operating on side effects here.
     * @throws Exception thrown from inner method.
     */
    void execute() throws Exception;
}
