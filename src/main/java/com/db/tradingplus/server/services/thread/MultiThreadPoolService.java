/*
 * Builds several named thread pools from one configuration element and hands them out by name.
 * configure reads a names child, creates one ThreadPoolService per name, each configured from the
 * same element, and stores them in a Hashtable keyed by name. start and stop pass through to every
 * pool, and getThreadPool answers only once start has finished. The nested Admin view lists each
 * pool's admin object and renders a right-aligned usage table.
 */
package com.db.tradingplus.server.services.thread;

import com.db.tradingplus.common.threadpool.ThreadPool;
import com.db.tradingplus.server.administration.Administrable;
import com.db.tradingplus.server.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class MultiThreadPoolService implements Configurable, Startable, Administrable
{
  /**
   * Element name of the configuration, used only in the not-started message.
   */
  private String name;
  
  /**
   * Maps pool name to ThreadPoolService; a new table is built on each configure call.
   */
  private Hashtable threadPoolServices;
  /**
   * Set only after every pool has started, so a pool whose start throws leaves all lookups
   * refused.
   */
  private boolean started = false;
  
  
  public void configure(Configuration config) throws ConfigurationException
  {
    name = config.getName();
    threadPoolServices = new Hashtable();
    
    // The names child holds all pool names as one string that StringUtil splits; a repeated name
    // replaces the earlier pool in the table, so only the last one is started.
    String[] names = StringUtil.getStringArray(config.getChild("names").getValue());
    
    for (int i = 0; i < names.length; i++)
    {
      ThreadPoolService service = new ThreadPoolService();
      // Every pool reads the same inactiveTTL, maxThreadCount, maxQueueSize and noResourceTimeout
      // children, so all pools share these limits and differ only by name.
      service.configure(names[i], config);
      threadPoolServices.put(names[i], service);
    }
  }
  
  
  public void start() throws Exception
  {
    Enumeration enu = threadPoolServices.elements();
    while (enu.hasMoreElements())
    {
      ((ThreadPoolService)enu.nextElement()).start();
    }
    
    started = true;
  }

  public void stop()
  {
    // Cleared before the pools stop so new lookups are refused while shutdown proceeds.
    started = false;
    
    Enumeration enu = threadPoolServices.elements();
    while (enu.hasMoreElements())
      ((ThreadPoolService)enu.nextElement()).stop();
  }
  
  
  public ThreadPool getThreadPool(String name) throws NoThreadPoolFoundException
  {
    if (!started)
      throw new IllegalStateException("service '"+this.name+"' has not beed started");
    
    // An unknown name raises the checked NoThreadPoolFoundException rather than returning null.
    if (threadPoolServices.containsKey(name))
      return (ThreadPool)threadPoolServices.get(name);
    else
      throw new NoThreadPoolFoundException(name);
  }
  
  
  public Object getAdmin()
  {
    return new Admin();
  }
  
  
  public class Admin implements AdminMBean
  {
    public Object[] getThreadPools()
    {
      // Each entry is a fresh Admin over its live pool, so its getters throw while that pool is
      // stopped.
      ThreadPoolService.Admin[] pools = new ThreadPoolService.Admin[threadPoolServices.size()];
      int idx = 0;
      Enumeration enu = threadPoolServices.elements();
      while (enu.hasMoreElements())
        pools[idx++] = (ThreadPoolService.Admin)((ThreadPoolService)enu.nextElement()).getAdmin();
      
      return pools;
    }

    public String showThreadUsage()
    {
      StringBuffer result = new StringBuffer();

      // Header cells: the pool name is right-aligned in 60 columns and each figure in 16.
      append(result, "Realm", 60);
      append(result, "Queue Size", 16);
      append(result, "Allocated", 16);
      append(result, "Running", 16);

      for (Iterator iterator = threadPoolServices.entrySet().iterator(); iterator.hasNext();)
      {
        Map.Entry entry   = (Map.Entry) iterator.next();
        String poolName   = (String) entry.getKey();
        ThreadPoolService threadService = (ThreadPoolService) entry.getValue();

        append(result, poolName, 60);
        // Shown as current (limit); a queue of 3 with limit 100 becomes "3 (100)", padded to 16
        // characters.
        append(result, Integer.toString(threadService.getQueueSize()) + " (" + Integer.toString(threadService.getMaxQueue()) + ")", 16);
        append(result, Integer.toString(threadService.getAvailableThreadCount()) + " (" + Integer.toString(threadService.getMaxThreadCount()) + ")", 16);
        append(result, Integer.toString(threadService.getCurrentThreadCount()), 16);
      }

      return result.toString();
    }

    private void append(StringBuffer result, String string, int width)
    {
        // A string at or beyond the width gets no padding and is appended whole, so a 70-character
        // name pushes the later columns right.
        int padding = Math.max(width - string.length(), 0);
        while (padding > 0)
        {
            result.append(' ');
            padding--;
        }
        result.append(string);
    }
  }
  
  
  public interface AdminMBean
  {
    String showThreadUsage();
    Object[] getThreadPools();
  }
}
