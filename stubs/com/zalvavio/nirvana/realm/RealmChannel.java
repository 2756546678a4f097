// Stand-in for the realm server: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.realm;

import java.util.Vector;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.filter.MessageEvaluationContext;

/**
 * A channel held by the realm: stored events in id order (ids from 0) and the
 * subscriptions of the links. All methods lock the channel, so a publish, a
 * subscription with replay and a purge never interleave.
 */
class RealmChannel {

    /** One stored event; msg holds its properties for selector matching. */
    static class Stored {
        long id;
        String[] keys;
        Object[] values;
        byte[] data;
        String tag;
        Long ttl;
        ActiveMQMessage msg;
    }

    private static class Subscription {
        RealmLink link;
        Long id;
        BooleanExpression selector;   // null: every event
    }

    private String name;
    private long nextId;
    private Vector events = new Vector();          // Stored, ascending ids
    private Vector subscriptions = new Vector();   // Subscription

    RealmChannel(String name) {
        this.name = name;
    }

    synchronized long lastEid() {
        return events.isEmpty() ? -1 : ((Stored) events.lastElement()).id;
    }

    /** Stores the event, sends it to every matching subscription and returns its id. */
    synchronized long publish(String[] keys, Object[] values, byte[] data, String tag, Long ttl) throws Exception {
        Stored e = new Stored();
        e.keys = keys == null ? new String[0] : keys;
        e.values = values == null ? new Object[0] : values;
        e.data = data;
        e.tag = tag;
        e.ttl = ttl == null ? Long.valueOf(0) : ttl;
        e.msg = new ActiveMQMessage();
        for (int i = 0; i < e.keys.length; i++) {
            e.msg.setProperty(e.keys[i], e.values[i]);
        }
        e.id = nextId++;
        events.addElement(e);
        for (int i = 0; i < subscriptions.size(); i++) {
            Subscription s = (Subscription) subscriptions.elementAt(i);
            if (matches(s.selector, e.msg)) {
                s.link.sendEvent(s.id, name, e);
            }
        }
        return e.id;
    }

    /**
     * Adds a subscription of the link, first dropping its subscription replaceId (if any)
     * and sending the stored events with id >= eid when eid >= 0. Returns the id of the
     * newest stored event, -1 when none is stored.
     */
    synchronized long subscribe(RealmLink link, Long id, BooleanExpression selector, long eid, Long replaceId) {
        unsubscribe(link, replaceId);
        if (eid >= 0) {
            for (int i = 0; i < events.size(); i++) {
                Stored e = (Stored) events.elementAt(i);
                if (e.id >= eid && matches(selector, e.msg)) {
                    link.sendEvent(id, name, e);
                }
            }
        }
        Subscription s = new Subscription();
        s.link = link;
        s.id = id;
        s.selector = selector;
        subscriptions.addElement(s);
        return lastEid();
    }

    synchronized void unsubscribe(RealmLink link, Long id) {
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            Subscription s = (Subscription) subscriptions.elementAt(i);
            if (s.link == link && s.id.equals(id)) {
                subscriptions.removeElementAt(i);
            }
        }
    }

    synchronized void removeLink(RealmLink link) {
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            if (((Subscription) subscriptions.elementAt(i)).link == link) {
                subscriptions.removeElementAt(i);
            }
        }
    }

    /** Removes the stored event with that id; false when there is none. */
    synchronized boolean purge(long eid) {
        for (int i = 0; i < events.size(); i++) {
            long id = ((Stored) events.elementAt(i)).id;
            if (id == eid) {
                events.removeElementAt(i);
                return true;
            }
            if (id > eid) {
                break;
            }
        }
        return false;
    }

    private static boolean matches(BooleanExpression selector, ActiveMQMessage msg) {
        if (selector == null) {
            return true;
        }
        try {
            MessageEvaluationContext ctx = new MessageEvaluationContext();
            ctx.setMessageReference(msg);
            return selector.matches(ctx);
        } catch (Exception e) {
            return false;
        }
    }
}
