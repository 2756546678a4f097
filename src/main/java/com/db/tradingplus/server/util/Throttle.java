package com.db.tradingplus.server.util;

import java.util.Date;
import java.util.LinkedList;

/**
 * A throttle simply monitors the number of events that occur in a period of time.
 * If the number of events in the time frame exceeds the maximum then it closes the throttle.
 * It will remain closed until the time frame expires since the throttle was originally 
 * closed. When the throttle expires then it will remain open until the max number of events 
 * has been seen again within the time frame.
 */
public class Throttle 
{
    /** The dates of the recent events. */
    private LinkedList<Date> events = new LinkedList<Date>();
    
    /** The state of the throttle. */
    private boolean throttleClosed;
    /** The max number of events to be seen in a time frame before we close the throttle. */
    private final int maxEvents;
    /** The time frame in question. */
    private final long periodInMillis;
    /** The date at which the throttle was closed. */
    private Date mostRecentClosedDate;

    
    /**
     * Construct the throttle.
     * @param maximumEvents the maximum number of discrete events we can handle in the time frame.
     * @param timeInMillis the time frame in which we consider the events.
     */
    public Throttle(int maximumEvents, long timeInMillis) 
    {
        this.maxEvents = maximumEvents;
        this.periodInMillis = timeInMillis;
    }
    
    /**
     * Signifies an event occured, must be called by others so Throttle maintains state.
     * it will be quick to return if you throttle is closed.
     */
    public final synchronized void event()
    {
        Date now = new Date();

        // Invariant: mostRecentClosedDate is non-null whenever throttleClosed is true. Events that
        // arrive while the throttle is closed are neither counted nor stored.
        if (throttleClosed) 
        {
            boolean withinClosedPeriod = now.getTime() - mostRecentClosedDate.getTime() < periodInMillis;
            if (withinClosedPeriod)
            {
                return;
            }
            
            // The first event after the closed period reopens the throttle and counts as the first
            // event of the new window.
            this.throttleClosed = false;
            this.mostRecentClosedDate = null;
            addEvent(now);
        }
        else 
        {
            addEvent(now);

            // addEvent keeps at most maxEvents + 1 dates, so getFirst is the event maxEvents
            // positions back. For example, with maxEvents = 3 and a period of 1000 ms, a fourth
            // event within 1000 ms of the first closes the throttle.
            if (events.size() > maxEvents) 
            {
                Date earliest = events.getFirst();
                if (now.getTime() - earliest.getTime() < periodInMillis) 
                {
                    this.throttleClosed = true;
                    // Cleared so that counting starts from zero once the throttle reopens.
                    this.events.clear();
                    this.mostRecentClosedDate = now;
                }
            }
        }
    }
    
    /**
     * Returns true if the throttle is currently closed.
     * Handles opening and expiring of throttle.
     * @return true if throttle is closed.
     */
    public final synchronized boolean isClosed() 
    {
        // Reopens lazily, just as event() does, so a closed throttle expires even when no new
        // events arrive.
        if (throttleClosed) 
        {
            Date now = new Date();
            boolean withinClosedPeriod = now.getTime() - mostRecentClosedDate.getTime() < periodInMillis;
            if (withinClosedPeriod) 
            {
                return throttleClosed;
            }
            else 
            {
                this.throttleClosed = false;
                this.mostRecentClosedDate = null;
                return throttleClosed;
            }
        }
        return false;
    }
    
    /**
     * Simply adds an event to the list.
     */
    private void addEvent(Date d)
    {
        this.events.add(d);
        
        // Bounds the list to maxEvents + 1 entries, which is the window the check in event()
        // inspects.
        if (this.events.size() > this.maxEvents + 1) 
        {
            events.removeFirst();
        }
    }
    
    /**
     * Returns a String representation of the throttle. 
     * 
     * @return A String describing the throttle.
     */
    public String toString()
    {
        final StringBuffer buff;
        
        // Reads under the same lock as event() so the size and the state are consistent with each
        // other.
        synchronized (this)
        {
            buff = new StringBuffer().append("No of events= ").append(this.events.size())
                .append(" Is Closed=  ").append(this.throttleClosed);
        }
        
        return buff.toString();
    }    
}
