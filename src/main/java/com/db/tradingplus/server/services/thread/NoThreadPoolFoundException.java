/*
 * Checked exception for a thread pool lookup by an unknown name, carrying that name for callers.
 */
package com.db.tradingplus.server.services.thread;

public class NoThreadPoolFoundException extends Exception
{
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Kept apart from the message so callers need not parse it out.
   */
  private String name;
  
  
  public NoThreadPoolFoundException(String name)
  {
    super("No thread pool found with name:"+name);
    this.name = name;
  }
  
  
  public String getName()
  {
    return name;    
  }
}
