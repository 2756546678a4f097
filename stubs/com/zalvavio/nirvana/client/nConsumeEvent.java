// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/**
 * An event: properties plus a byte payload. Events handed to a listener also carry
 * the realm's event id and the channel name.
 */
public class nConsumeEvent {

    private nEventProperties properties;
    private byte[] data;
    private long eventId = -1;
    private String channelName;
    private String tag;
    private long ttl;

    public nConsumeEvent(nEventProperties props, byte[] data) {
        this.properties = props;
        this.data = data;
    }

    /** The realm's id of this event, -1 when it has not come from the realm. */
    public long getEventID() {
        return eventId;
    }

    public nEventProperties getProperties() {
        return properties;
    }

    public byte[] getEventData() {
        return data;
    }

    /** The tag, or null when none was set. */
    public String getEventTag() {
        return tag;
    }

    void setEventTag(String tag) {
        this.tag = tag;
    }

    /** Name of the channel the event was delivered from (null on a local event). */
    public String getChannelName() {
        return channelName;
    }

    /** Stored and carried through the realm; events do not expire in this stand-in. */
    public void setTTL(long ttl) {
        this.ttl = ttl;
    }

    long getTTL() {
        return ttl;
    }

    void setDelivered(long eventId, String channelName) {
        this.eventId = eventId;
        this.channelName = channelName;
    }

    public String toString() {
        return "nConsumeEvent[eid=" + eventId + ", channel=" + channelName + ", tag=" + tag
                + ", props=" + properties + ", data=" + (data == null ? "null" : data.length + " bytes") + "]";
    }
}
