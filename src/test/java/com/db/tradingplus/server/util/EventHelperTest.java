/*
 * Checks EventHelper's dispatch: fireEvent passes each registered listener with the event to
 * processEvent, and anything a listener throws goes to logException, after which the others still
 * run. The test subclass routes processEvent to Listener.onException and collects logged errors in
 * a list.
 */
package com.db.tradingplus.server.util;

import static org.junit.Assert.assertEquals;

import com.db.tradingplus.server.util.event.Event;
import com.db.tradingplus.server.util.event.ExceptionEvent;
import com.db.tradingplus.server.util.event.Listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventHelperTest {
    @Test
    public void firesToEachListenerOnceDespiteFailuresAndChanges() {
        List<String> calls = new ArrayList<>();
        List<Throwable> logged = new ArrayList<>();
        EventHelper helper = new EventHelper() {
            public void processEvent(Object listener, Object event, int methodSwitch) {
                ((Listener) listener).onException((Exception) ((Event) event).getObject());
            }

            public void logException(Throwable t) {
                logged.add(t);
            }
        };
        Listener late = e -> calls.add("late " + e.getMessage());
        Listener first = e -> calls.add("first " + e.getMessage());
        // This listener always throws; the listeners after it must still be called.
        helper.addListener((Listener) e -> {
            throw new IllegalStateException("broken listener");
        });
        helper.addListener(first);
        // Adding the same listener twice leaves one registration, so "first one" is recorded once.
        helper.addListener(first);
        // Adds a listener during dispatch; it is not called in that same fire but is in the next.
        helper.addListener((Listener) e -> helper.addListener(late));

        helper.fireEvent(new ExceptionEvent(new Exception("one")), 0);
        assertEquals(Arrays.asList("first one"), calls);
        assertEquals("broken listener", logged.get(0).getMessage());

        // Only late records "two"; it was added again in the second fire, yet is called once.
        helper.removeListener(first);
        helper.fireEvent(new ExceptionEvent(new Exception("two")), 0);
        assertEquals(Arrays.asList("first one", "late two"), calls);
    }
}
