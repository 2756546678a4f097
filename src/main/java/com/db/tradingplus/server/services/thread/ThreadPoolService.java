/*
 * Wraps a DefaultThreadPool as a configurable, startable service that itself implements
 * ThreadPool. configure only records the pool settings, start builds the pool from them, and stop
 * shuts it down and drops it. Every ThreadPool method and every getter of the nested Admin view
 * forwards to the live pool and throws IllegalStateException when there is none. One configure
 * overload takes the name from a name child, the other takes it from the caller.
 */
package com.db.tradingplus.server.services.thread;

import com.db.tradingplus.common.threadpool.DefaultThreadPool;
import com.db.tradingplus.common.threadpool.QueueOverflowException;
import com.db.tradingplus.common.threadpool.ThreadPool;
import com.db.tradingplus.server.administration.Administrable;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * An avalon service for managing a thread pool.
 * 
 */
public class ThreadPoolService implements ThreadPool, Administrable, Configurable, Startable
{
  private String name;
  /**
   * Settings held between configure and start; after stop, a further start builds a new pool from
   * the same values.
   */
  private long inactiveTTL;
  private int maxThreadCount;
  private int maxQueueSize;
  private long noResourceTimeout;
  
  /**
   * Null until start() and after stop(); every accessor below depends on it and throws
   * IllegalStateException while it is null.
   */
  private DefaultThreadPool threadPool;


  public ThreadPoolService()
  {
    super();
  }
  
  
  /**
   * Lets MultiThreadPoolService give each pool its own name while reading limits from a shared
   * element; getValueAsLong and getValueAsInteger throw ConfigurationException when a child is
   * missing or not numeric.
   */
  public void configure(String name, Configuration config) throws ConfigurationException
  {
    this.name = name;
    this.inactiveTTL = config.getChild("inactiveTTL").getValueAsLong();
    this.maxThreadCount = config.getChild("maxThreadCount").getValueAsInteger();
    this.maxQueueSize = config.getChild("maxQueueSize").getValueAsInteger();
    this.noResourceTimeout = config.getChild("noResourceTimeout").getValueAsLong();
  }


  public void configure(Configuration config) throws ConfigurationException
  {
    configure(
        config.getChild("name").getValue(),
        config);
  }
  
  
  public void start() throws Exception
  {
    // Constructor arguments follow the fields: name, idle TTL, thread limit, queue limit, then
    // no-resource timeout.
    threadPool = 
      new DefaultThreadPool(name, inactiveTTL, maxThreadCount, maxQueueSize, noResourceTimeout);
  }


  public void stop()
  {
    // The null check lets stop run before start or repeatedly; nulling the field makes every later
    // call throw until start runs again.
    if (threadPool != null)
      threadPool.shutdown();
    threadPool = null;
  }

  
  /**
   * Does nothing; the wrapped pool is shut down only through stop.
   */
  public void shutdown(){}


  /**
   * Each accessor repeats the null check so a stopped service reports its state instead of failing
   * with a NullPointerException.
   */
  public int getMaxThreadCount()
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    return threadPool.getMaxThreadCount();
  }


  public int getQueueSize()
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    return threadPool.getQueueSize();
  }


  public int getMaxQueue()
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    return threadPool.getMaxQueue();
  }


  public long getInactiveThreadTTL()
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    return threadPool.getInactiveThreadTTL();
  }


  public long getNoResourceTimeout()
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    return threadPool.getNoResourceTimeout();
  }


  public int getCurrentThreadCount()
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    return threadPool.getCurrentThreadCount();
  }


  public int getAvailableThreadCount()
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    return threadPool.getAvailableThreadCount();
  }


  /**
   * Queues the worker on the wrapped pool, which decides what happens when its queue is full.
   */
  public void invoke(Runnable worker)
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    threadPool.invoke(worker);
  }


  /**
   * fastFail is passed through unchanged, and QueueOverflowException comes from the wrapped pool.
   */
  public void invoke(Runnable worker, boolean fastFail)
      throws QueueOverflowException
  {
    if (threadPool == null)
      throw new IllegalStateException("service '"+name+"' has not been started");
    
    threadPool.invoke(worker, fastFail);
  }


  public Object getAdmin()
  {
    return new Admin();
  }

  
  /**
   * Reads threadPool through the outer instance, so an Admin obtained while running throws once
   * stop has run.
   */
  public class Admin implements AdminMBean
  {
    public String getName()
    {
      if (threadPool == null)
        throw new IllegalStateException("service '"+name+"' has not been started");
      
      // The pool holds the name that configure recorded and start passed to it.
      return threadPool.getName();
    }

    public int getMaxThreadCount()
    {
      if (threadPool == null)
        throw new IllegalStateException("service '"+name+"' has not been started");
      
      return threadPool.getMaxThreadCount();
    }

    public int getQueueSize()
    {
      if (threadPool == null)
        throw new IllegalStateException("service '"+name+"' has not been started");
      
      return threadPool.getQueueSize();
    }

    public int getMaxQueue()
    {
      if (threadPool == null)
        throw new IllegalStateException("service '"+name+"' has not been started");
      
      return threadPool.getMaxQueue();
    }

    public long getInactiveThreadTTL()
    {
      if (threadPool == null)
        throw new IllegalStateException("service '"+name+"' has not been started");
      
      return threadPool.getInactiveThreadTTL();
    }

    public long getNoResourceTimeout()
    {
      if (threadPool == null)
        throw new IllegalStateException("service '"+name+"' has not been started");
      
      return threadPool.getNoResourceTimeout();
    }

    public int getCurrentThreadCount()
    {
      if (threadPool == null)
        throw new IllegalStateException("service '"+name+"' has not been started");
      
      return threadPool.getCurrentThreadCount();
    }

    public int getAvailableThreadCount()
    {
      if (threadPool == null)
        throw new IllegalStateException("service '"+name+"' has not been started");
      
      return threadPool.getAvailableThreadCount();
    }
  }
  
  
  public interface AdminMBean
  {
    String getName();
    int getMaxThreadCount();
    int getQueueSize();
    int getMaxQueue();
    long getInactiveThreadTTL();
    long getNoResourceTimeout();
    int getCurrentThreadCount();
    int getAvailableThreadCount();
  }
}
