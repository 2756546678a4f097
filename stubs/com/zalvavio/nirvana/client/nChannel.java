// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/**
 * A named channel of the realm, seen through one session. Every call waits for the
 * realm's answer and throws nBaseClientException when the session is not connected.
 */
public class nChannel {

    private nSession session;
    private String name;

    nChannel(nSession session, String name) {
        this.session = session;
        this.name = name;
    }

    String getName() {
        return name;
    }

    /** Id of the newest stored event of the channel, -1 when none is stored. */
    public long getLastEID() throws nBaseClientException {
        return ((Long) session.call("last", new Object[] {name})).longValue();
    }

    /** Subscribes to events published from now on. */
    public void addSubscriber(nEventListener listener) throws nBaseClientException {
        session.subscribe(name, listener, null, -1);
    }

    public void addSubscriber(nEventListener listener, String selector) throws nBaseClientException {
        session.subscribe(name, listener, selector, -1);
    }

    /** Replays the stored events with id >= eid (when eid >= 0), then delivers new ones. */
    public void addSubscriber(nEventListener listener, long eid) throws nBaseClientException {
        session.subscribe(name, listener, null, eid);
    }

    public void addSubscriber(nEventListener listener, String selector, long eid) throws nBaseClientException {
        session.subscribe(name, listener, selector, eid);
    }

    public void removeSubscriber(nEventListener listener) throws nBaseClientException {
        session.unsubscribe(name, listener);
    }

    /** Stores the event and dispatches it to the current subscribers before returning. */
    public void publish(nConsumeEvent event) throws nBaseClientException {
        if (event == null) {
            throw new nIllegalArgumentException("event must not be null");
        }
        nEventProperties p = event.getProperties() == null ? new nEventProperties() : event.getProperties();
        byte[] data = event.getEventData() == null ? new byte[0] : event.getEventData();
        session.call("pub", new Object[] {name, p.keyArray(), p.valueArray(), data, event.getEventTag(),
                Long.valueOf(event.getTTL())});
    }

    /** Removes the stored event with that id; no effect when there is none. */
    public void purgeEvent(long eid) throws nBaseClientException {
        session.call("purge", new Object[] {name, Long.valueOf(eid)});
    }

    public String toString() {
        return "nChannel[" + name + "]";
    }
}
