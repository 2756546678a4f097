package com.db.tradingplus.server.system;

import com.db.tradingplus.common.system.Registry;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;

/**
 * Records the starts and stops of the services of this class, by registry id.
 */
public class RecordingService implements Startable {
    /**
     * One list is shared by every instance, so it holds the order across services. It is never
     * cleared here.
     */
    public static final List<String> EVENTS = new ArrayList<String>();

    public void start() {
        // The registry id is used, so namespaced services appear with their prefix.
        EVENTS.add("start " + Registry.getInstance().getId(this));
    }

    public void stop() {
        EVENTS.add("stop " + Registry.getInstance().getId(this));
    }
}
