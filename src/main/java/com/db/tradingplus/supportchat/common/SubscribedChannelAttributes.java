/*
 * Mutable holder for one subscribed channel's state: its name, selector, two event ids, an alive
 * flag and the event listener. It does no validation or locking, so any value, null included, is
 * accepted. The long ids start at 0 and alive starts false until set. Callers that share an
 * instance across threads must coordinate access themselves.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.util.Stringifier;
import com.zalvavio.nirvana.client.nEventListener;

/**
 * class storing attributes for a particular channel
 * to which we have subscribed
 */
public class SubscribedChannelAttributes {

    private String channelName;

    private String selector;

    private long snapshottedEId;

    private long startingEId;

    private boolean alive;

    private nEventListener eventListener;

    public nEventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(nEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public boolean isAlive() {
        return alive;
    }


    public long getStartingEId() {
        return startingEId;
    }

    public void setStartingEId(long startingEId) {
        this.startingEId = startingEId;
    }

    public long getSnapshottedEId() {
        return snapshottedEId;
    }

    public void setSnapshottedEId(long snapshottedEId) {
        this.snapshottedEId = snapshottedEId;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    /**
     * The event listener is left out of the text form; all other fields are listed.
     */
    public String toString() {
        Stringifier str = new Stringifier(this);
        str.add("channelName", channelName);
        str.add("alive", alive);
        str.add("startingEId", startingEId);
        str.add("snapshottedEId", snapshottedEId);
        str.add("selector", selector);
        return str.toString();
    }

}
