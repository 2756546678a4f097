/*
 * Exposes memory figures, a garbage-collection trigger and a text dump of live threads through a
 * nested Admin view. start and stop do nothing, so the view can be used at any time. The memory
 * getters format Runtime values, and showThreads climbs to the root thread group, then recurses
 * down through child groups to build an HTML pre block.
 */
package com.db.tradingplus.server.services.system;

import com.db.tradingplus.server.administration.Administrable;

import java.text.DecimalFormat;

import org.apache.avalon.framework.activity.Startable;

/**
 * An avalon service exposing memory and thread information.
 *
 */
public class SystemService implements Administrable, Startable
{
  public void start() throws Exception
  {
  }

  public void stop() throws Exception
  {
  }

  public Object getAdmin()
  {
    return new Admin();
  }

  public class Admin implements AdminMBean
  {
    public String getFreeMemory()
    {
      // Divides by 1,000,000 rather than 1,048,576, so 52,428,800 free bytes shows as 52.4M.
      return
        new DecimalFormat("0.0").format(
          Runtime.getRuntime().freeMemory() / 1000000d)+ "M";
    }

    public String getTotalMemory()
    {
      return new DecimalFormat("0.0").format(Runtime.getRuntime().totalMemory() / 1000000d)+ "M";
    }

    public String getMemoryUsagePercentage()
    {
      long freeMemory = Runtime.getRuntime().freeMemory();
      long totalMemory = Runtime.getRuntime().totalMemory();
      // Held as a double so the ratio below is not integer division; with 200,000,000 total and
      // 50,000,000 free, 150,000,000/200,000,000 formats as 75.0%.
      double consumed = totalMemory - freeMemory;
      return new DecimalFormat("0.0%").format(consumed/totalMemory);
    }

    public void invokeGarbageCollector()
    {
      Runtime.getRuntime().gc();
    }

    public String showThreads()
    {
      String ret = new String();
      ret += "<pre>\n";

      ThreadGroup tg = Thread.currentThread().getThreadGroup();
      // Climbs to the root group so the dump covers every group, not just the caller's.
      while (tg.getParent() != null)
        tg = tg.getParent();

      ret += showThreadGroup(tg, "");
      ret += "</pre>\n";

      return ret;
    }

    private String showThreadGroup(ThreadGroup tg, String spacer)
    {
      String ret = new String();
      ret += spacer + "[" + tg.getName() + "]\n";

      // Sized at twice the count because activeCount is only an estimate and enumerate drops
      // threads that do not fit; unused slots stay null and are skipped below.
      Thread[] t = new Thread[tg.activeCount()*2];
      // Non-recursive enumeration: child groups are handled by the recursive call below so each
      // level gets its own indent.
      tg.enumerate(t, false);

      for (int i = 0; i < t.length; i++)
      {
        if (t[i] != null)
        {
          ret += spacer + t[i].getName() + " [";
          ret += "priority: " + t[i].getPriority() + ", ";
          ret += "alive: " + t[i].isAlive() + ", ";
          ret += "interrupted: " + t[i].isInterrupted() + ", ";
          ret += "daemon: " + t[i].isDaemon();
          ret += "]\n";
        }
      }

      ThreadGroup[] tgs = new ThreadGroup[tg.activeGroupCount()*2];
      tg.enumerate(tgs, false);
      // Each nested level adds two spaces to the prefix, and the same twice-the-estimate sizing
      // applies to groups.
      for (int i = 0; i < tgs.length; i++)
        if (tgs[i] != null)
          ret += showThreadGroup(tgs[i], spacer + "  ");

      return ret;
    }
  }

  public interface AdminMBean
  {
    String getTotalMemory();
    String getFreeMemory();
    String getMemoryUsagePercentage();
    void invokeGarbageCollector();
    String showThreads();
  }
}
