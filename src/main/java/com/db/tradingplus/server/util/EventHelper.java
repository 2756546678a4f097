/*
 * Delivers each event to every registered listener through the abstract processEvent, which a
 * subclass implements, using the int switch to choose what to call. Adding or removing a listener
 * only marks the list dirty under the lock; the next fireEvent copies the list and walks that copy
 * outside the lock, so registration changes during delivery do not disturb it.
 */
package com.db.tradingplus.server.util;

import java.util.Enumeration;
import java.util.Vector;

public abstract class EventHelper {
    private Object lock;

    private Vector listeners;

    private Vector snapshot;

    private boolean dirty;

    public EventHelper() {
        lock = new Object();
        listeners = new Vector();
        snapshot = null;
        dirty = true;
    }

    public void fireEvent(Object event, int methodSwitch) {
        synchronized (lock) {
            // A new copy is made only after a registration change, so repeated firings share one
            // copy.
            if (dirty) {
                snapshot = (Vector) listeners.clone();
            }
            dirty = false;
        }
        for (Enumeration enumeration = snapshot.elements(); enumeration
                .hasMoreElements();) {
            Object listener = enumeration.nextElement();
            // A listener that throws is logged and delivery goes on to the rest; if logging fails
            // too, the stack trace is printed.
            try {
                processEvent(listener, event, methodSwitch);
            } catch (Throwable t) {
                try {
                    logException(t);
                } catch (Throwable tt) {
                    tt.printStackTrace();
                }
            }
        }
    }

    public void addListener(Object listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
            dirty = true;
        }
    }

    public void removeListener(Object listener) {
        synchronized (lock) {
            listeners.removeElement(listener);
            dirty = true;
        }
    }

    public abstract void processEvent(Object listener, Object event,
            int methodSwitch);

    public void logException(Throwable t) {
        t.printStackTrace();
    }
}
