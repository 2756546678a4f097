package com.db.tradingplus.server.services.profiler;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.administration.Administrable;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.avalon.framework.activity.Startable;

/**
 * This class can be either stored in the registry, or instantiated and passed on by the caller. The
 * caller calls startTimer and stopTimer to capture the performance data. The
 * methods reset, format and formatCompact can be used to reset the internal datastorage and
 * to get string representations of the data. Elements are stored in a ConcurrentHashMap.
 */
public class Profiler implements Administrable, Startable {
    private static final Log log = LogFactory.getLog(Profiler.class);

    /**
     * Holds the per-thread Profiler created by startThreadProfiling; stopTimer also feeds it.
     */
    private static volatile ThreadLocal threadLocalProfiler = new ThreadLocal();
    private volatile Date startTimestamp;
    private volatile String comment = "";
    private volatile ConcurrentHashMap stopwatchesByAreaAndName = new ConcurrentHashMap();
    private List history = new LinkedList();
    private int threadProfilersHistoryLimit = 100;
    /**
     * Counts nested startThreadProfiling calls on the same thread; it starts at 1 for the creating
     * caller.
     */
    private int users = 1;

    private static volatile Profiler profiler;

    public static Profiler getInstance() {
        // Lazy lookup without locking; two threads may both query the registry, and the later
        // assignment wins.
        if (profiler == null) {
            profiler = (Profiler) Registry.getInstance().lookup("Profiler");
        }
        return profiler;
    }

    public Profiler() {
        startTimestamp = new Date();
    }

    public void addUser() {
        ++users;
    }

    public int removeUser() {
        --users;
        return users;
    }

    public void start() throws Exception {
    }

    public void stop() throws Exception {
        // Dumps all collected statistics into the log at shutdown.
        log.info("Profiler statistics:\n" + format());
    }

    public Date getStartTimestamp() {
        return startTimestamp;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Starts the timer.  Returns a Date object as the timer id.
     * This date is to be passed as the second argument to stopTimer(String name, Date startTimestamp).
     * Note that calling this method should be done on the same thread (same call stack) as calling stopTimer(String name, Date startTimestamp).
     * Otherwise there is a risk that certain NPEs or weird results can arise.
     */
    public Date startTimer() {
        return new Date();
    }

    /**
     * Stops a timer for a given area and name. Adds the event timing to the respective stopwatch.
     * @param startTimestamp - A Date object representing the time when some action started.
     * @return The number of millis passed between the startTimestamp given here and now.
     */
    public long stopTimer(String name, Date startTimestamp) {
        return stopTimer("General", name, startTimestamp);
    }

    public long stopTimer(String area, String name, Date startTimestamp) {
        // startTimestamp must come from startTimer; passing null throws NullPointerException.
        long time = System.currentTimeMillis() - startTimestamp.getTime();
        addEvent(area, name, time);

        // Update if the ThreadProfiler is started.
        Profiler prf = (Profiler) threadLocalProfiler.get();
        // The event is recorded both here and in the current thread's profiler, if one is active.
        if (prf != null) prf.addEvent(area, name, time);

        return time;
    }

    /**
     * Starts a profiling on a per thread basis.
     * The idea is that the profiling can be launched from
     * somewhere, propagated to different methods without
     * transferring objects, and then stopped from somewhere
     * else.
     * ATTENTION:
     * Requests to startThreadProfiling require yet a use of
     * "removeUser" by calling "stopThreadProfiling".
     * stopThreadProfiling also performs a stopTimer, that can
     * store a Stopwatch with a given area and name.
     *
     * The profiler can only be started from within the same
     * thread of execution, and you can only stop it from
     * within the same thread which it was started from.
     */
    public Profiler startThreadProfiling() {
        // A second call on the same thread reuses the existing profiler and increments its user
        // count, so nesting shares one set of data.
        Profiler profiler = (Profiler) threadLocalProfiler.get();

        if (profiler == null) {
            profiler = new Profiler();
            threadLocalProfiler.set(profiler);
        } else {
            profiler.addUser();
        }

        return profiler;
    }

    /**
     * Stores a thread profiler into the history.
     */
    public synchronized void storeProfiler(Profiler profiler, String comment) {
        // Comments longer than 500 characters are cut to their first 500; a null comment throws
        // NullPointerException.
        profiler.comment = (comment.length() > 500) ? comment.substring(0, 500) : comment;
        history.add(profiler);
        // Keeps only the newest entries; with a limit of 100, storing a 101st profiler drops the
        // oldest.
        while (history.size() > threadProfilersHistoryLimit) {
            history.remove(0);
        }
    }

    /**
     * Stops the ThreadProfiler (if necessary) removing it from the
     * threadLocal. Please, call this only once in the algorithm.
     */
    public void stopThreadProfiling(String area, String name, Profiler profiler) {

        // The elapsed time is measured from when the thread profiler was created, not from when
        // this nested call began.
        stopTimer(area, name, profiler.getStartTimestamp());
        // The thread-local slot is cleared only once every nested caller has called this method;
        // an unbalanced call leaves it set.
        if (profiler.removeUser() <= 0) {
            threadLocalProfiler.set(null);
        }
    }

    /**
     * Returns a safe copy of the current profiling history.
     * @return Profiler[] the profiling history.
     */
    public synchronized Profiler[] getProfilerHistory() {
        return (Profiler[]) this.history.toArray(new Profiler[0]);
    }

    /**
     * Erases all data stored up to now.
     */
    public synchronized void reset() {
        // Clears only the stopwatches; the history and start timestamp stay.
        stopwatchesByAreaAndName.clear();
    }

    /**
     * String representation of all data.
     */
    public String format() {
        return format(filterStopwatches(null));
    }

    /**
     * String representation of all data for the given area.
     */
    public String format(String area) {
        return format(filterStopwatches(area));
    }

    /**
     * Compact string representation of all data.
     */
    public String formatCompact() {
        return formatCompact(filterStopwatches(null));
    }

    /**
     * Compact string representation of all data for the given area.
     */
    public String formatCompact(String area) {
        return formatCompact(filterStopwatches(area));
    }

    /**
     * Filters the stopwatches stored in the instance of this profiler
     * accordingly with a given area.
     */
    private Collection filterStopwatches(String area) {
        // Filters by area if not null.
        if (area != null) {
            List stopwatches = new ArrayList();
            Iterator it = stopwatchesByAreaAndName.values().iterator();
            while (it.hasNext()) {
                Stopwatch stopwatch = (Stopwatch) it.next();
                if (stopwatch.getArea().equals(area)) {
                    stopwatches.add(stopwatch);
                }
            }
            return stopwatches;
        } else {
            // Returns the live map view, which the callers copy before sorting.
            return stopwatchesByAreaAndName.values();
        }
    }

    /**
     * Adds a given event to the profiler instance.
     */
    private void addEvent(String area, String name, long time) {
        // putIfAbsent returns the stopwatch already registered for this
        // area and name, if any; otherwise the new one is used.
        Stopwatch stopwatchNew = new Stopwatch(area, name);
        // Stopwatch equality uses area and name only, so concurrent first events for one key end
        // up sharing a single stopwatch.
        Stopwatch stopwatch = (Stopwatch)stopwatchesByAreaAndName.putIfAbsent(stopwatchNew, stopwatchNew);
        if (stopwatch == null) {
            stopwatch = stopwatchNew;
        }
        stopwatch.addEvent(time);
    }

    private static String formatCompact(Collection stopwatchesFiltered) {

        List stopwatches = new ArrayList(stopwatchesFiltered);
        Collections.sort(stopwatches, Stopwatch.COMPARE_BY_AREA_AND_AVERAGE_TIME);

        String s = "";
        String lastArea = "";
        for (Iterator iterator = stopwatches.iterator(); iterator.hasNext();) {
            Stopwatch stopwatch = (Stopwatch) iterator.next();
            String area = stopwatch.getArea();
            if (!area.equals(lastArea)) {
                s += area + "\n";
                lastArea = area;
            }
            String name = stopwatch.getName();
            if (name.length() >= 60) {
                // A name of 60 characters or more becomes its first 10 and last 45 characters
                // joined by "...", which is 58 characters.
                name = name.substring(0, 10) + "..." + name.substring(name.length() - 45, name.length());
            }
            s += pad(name, 60);
            s += "  | ";
            s += stopwatch.getTotalMillis();
            s += " / ";
            s += stopwatch.getCount();
            s += "\n";
        }
        return s;
    }

    private static String format(Collection stopwatchesFiltered) {
        long startTimestamp = System.currentTimeMillis();
        NumberFormat percentTotalFormat = new DecimalFormat("0.00%");
        String s = "";
        s += pad("name", 60);
        s += pad("count", 11);
        s += pad("min", 8);
        s += pad("max", 8);
        s += pad("average", 10);
        s += pad("last", 8);
        s += pad("total", 12);
        s += pad("% total", 8);
        s += "\n";

        // The grand total is the denominator for the "% total" column; when all totals are 0 the
        // division gives NaN.
        long total = 0;
        List stopwatches = new ArrayList(stopwatchesFiltered);
        Collections.sort(stopwatches, Stopwatch.COMPARE_BY_AREA_AND_AVERAGE_TIME);
        for (Iterator i = stopwatches.iterator(); i.hasNext();) {
            Stopwatch stopwatch = (Stopwatch) i.next();
            total += stopwatch.getTotalMillis();
        }

        String lastArea = "";
        for (Iterator i = stopwatches.iterator(); i.hasNext();) {
            Stopwatch stopwatch = (Stopwatch) i.next();
            StringBuffer b = new StringBuffer();
            String area = stopwatch.getArea();
            if (!area.equals(lastArea)) {
                StringBuffer underline = new StringBuffer();
                for (int j=0; j<area.length(); j++) {
                    underline.append('-');
                }
                s += "\n" + area + "\n" + underline + "\n";
                lastArea = area;
            }
            String name = stopwatch.getName();
            if (name.length() >= 60) {
                name = name.substring(0, 10) + "..." + name.substring(name.length() - 45, name.length());
            }
            b.append(pad(name, 60));
            b.append(pad(stopwatch.getCount(), 11));
            b.append(pad(stopwatch.getMinMillis(), 8));
            b.append(pad(stopwatch.getMaxMillis(), 8));
            b.append(pad(stopwatch.getAverageMillis(), 10));
            b.append(pad(stopwatch.getLastEventMillis(), 8));
            b.append(pad(stopwatch.getTotalMillis(), 12));
            b.append(pad(percentTotalFormat.format((double)stopwatch.getTotalMillis() / (double)total), 8));
            s += b + "\n";
        }
        s += "\n(report generated in " + (System.currentTimeMillis() - startTimestamp) + " ms)\n";
        return s;
    }

    private static StringBuffer pad(long text, int length) {
        return pad(String.valueOf(text), length);
    }

    private static StringBuffer pad(String text, int length) {
        StringBuffer t = new StringBuffer();
        // Adds no padding when the text is already as long as length or longer, so wide values can
        // push columns out of line.
        for (int i=0; i < length - text.length(); i++) {
            t.append(' ');
        }
        return t.append(text);
    }

    public Object getAdmin() {
        return new Admin();
    }

    public interface AdminMBean {
        public String showAllMetrics();
        public void setThreadProfilersHistoryLimit(int threadProfilersHistoryLimit);
        public int getThreadProfilersHistoryLimit();
        public int getThreadProfilersHistorySize();
        public String showThreadProfilersHistory();
        public void eraseData();
    }

    private class Admin implements AdminMBean {
        public String showAllMetrics() {
            return "<pre>\n" +
                       "All metrics:\n\n" +
                       Profiler.this.format() +
                   "</pre>\n";
        }

        public void setThreadProfilersHistoryLimit(int limit) {
            synchronized(Profiler.this) {
                Profiler.this.threadProfilersHistoryLimit = limit;
            }
        }

        public int getThreadProfilersHistoryLimit() {
            synchronized(Profiler.this) {
                return Profiler.this.threadProfilersHistoryLimit;
            }
        }

        public int getThreadProfilersHistorySize() {
            synchronized(Profiler.this) {
                return Profiler.this.history.size();
            }
        }

        public String showThreadProfilersHistory() {
            String result = "";
            List profilers = Arrays.asList(Profiler.this.getProfilerHistory());
            // Walks from the end so the newest stored profilers are listed first.
            for (ListIterator i = profilers.listIterator(profilers.size()); i.hasPrevious();) {
                Profiler profiler = (Profiler) i.previous();
                result += "<pre>\n";
                result += profiler.getComment() + "\n";
                result += profiler.format();
                result += "</pre>\n";
                if (i.hasPrevious()) {
                    result += "<hr/>\n";
                }
            }
            return result;
        }

        public void eraseData() {
            synchronized(Profiler.this) {
                // Only the cached static instance is dropped, so the next getInstance call looks
                // the profiler up in the registry again.
                profiler = null;
                // A fresh ThreadLocal orphans every thread profiler still in progress; later
                // stopThreadProfiling calls only act on the new, empty slot.
                threadLocalProfiler = new ThreadLocal();
                startTimestamp = new Date();
                stopwatchesByAreaAndName = new ConcurrentHashMap();
                history = new LinkedList();
                users = 1;
            }
        }
    }
}
