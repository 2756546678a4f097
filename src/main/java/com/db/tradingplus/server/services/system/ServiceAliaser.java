/*
 * Reads a list of alias entries from its configuration and, on start, registers each name as an
 * alias of a service in the shared Registry singleton. configure must run before start, since
 * start reads the two parallel arrays that configure fills. The nested Admin view reads the same
 * arrays to list each pair as text, and reports whether start has been called.
 */
package com.db.tradingplus.server.services.system;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.administration.Administrable;

import java.util.LinkedList;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * An avalon service which aliases other services.
 * 
 */
public class ServiceAliaser implements Configurable, Startable, Administrable
{
  private final static Log log = LogFactory.getLog(ServiceAliaser.class);
  
  
  /**
   * Read by Admin.isStarted; set by start and never cleared, since stop does nothing.
   */
  private boolean hasStarted = false;
  
  /**
   * Parallel arrays in which names[i] is aliased to services[i]; both stay null until configure
   * runs.
   */
  private String[] names;
  private String[] services;


  public void configure(Configuration config) throws ConfigurationException
  {
    Configuration[] configs = config.getChildren();
    
    List namesList = new LinkedList();
    List servicesList = new LinkedList();
    
    for (int i = 0; i < configs.length; i++) 
    {
      // Every child must be an alias element; a child with any other name aborts configuration.
      if (!configs[i].getName().equals("alias"))
        throw new ConfigurationException("unexpected config entry " + configs[i]);
      
      // Both attributes are added in the same pass so the two lists stay index-aligned; a missing
      // attribute makes getAttribute throw ConfigurationException.
      namesList.add(configs[i].getAttribute("name"));
      servicesList.add(configs[i].getAttribute("service"));
    }
    
    names = (String[]) namesList.toArray(new String[0]);
    services = (String[]) servicesList.toArray(new String[0]);
  }


  public synchronized void start()
  {
    hasStarted = true;
    // Checks the one-to-one pairing that configure builds, before any alias is registered.
    if (names.length != services.length)
      throw new RuntimeException("unexpected condition: names.length != services.length");

    for (int i = 0; i < names.length; i++)
    {
      log.info("Aliasing "+names[i]+" to "+services[i]);
      Registry.getInstance().alias(names[i], services[i]);
    }
  }
  
  public void stop(){}

  
  public Object getAdmin()
  {
    return new Admin();
  }

  public class Admin implements AdminMBean
  {
    public boolean isStarted()
    {
      return hasStarted;
    }
    
    public String[] getAliases()
    {
      String[] desc = new String[names.length];
      for (int i = 0; i < names.length; i++)
      {
        desc[i] = names[i]+" --> "+services[i];
      }
      
      return desc;
    }
  }
  
  
  public interface AdminMBean
  {
    boolean isStarted();
    String[] getAliases();
  }
}
