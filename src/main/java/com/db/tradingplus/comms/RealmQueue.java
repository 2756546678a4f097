/*
 * Buffers events bound for one realm and republishes them from its own worker thread. addEvent
 * appends a channel and event pair to a size-limited list and wakes the worker. run waits for work
 * and drains the whole list in one batch under the list's lock, then publishes each event to its
 * channel through the realm session if the realm repository reports the realm's connection
 * available. start launches the worker; stop clears the worker reference and wakes it so the loop
 * ends. The list's monitor guards the list, the size limit and the historical maximum.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.comms.realm.Realm;
import com.db.tradingplus.server.services.comms.RealmRepository;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A worker that polls the given queue and resend messages to the given realm.
 *
 */
public class RealmQueue
    implements Runnable {
    private static final Log log = LogFactory.getLog(RealmQueue.class);
    private List queue = new ArrayList();
    private Thread worker;
    private Realm realm;
    private int historicalMaximum = 0;
    private int queueMaxSize;

    /**
     * Pairs an event with the name of the channel it is republished to.
     */
    private static class ChannelEvent {
        private nConsumeEvent event;
        private String channel;
    }

    public RealmQueue(Realm realm) {
        this.realm = realm;
    }

    public int getQueueMaxSize() {
        synchronized (queue) {
            return queueMaxSize;
        }
    }

    public void setQueueMaxSize(int queueMaxSize) {
        synchronized (queue) {
            this.queueMaxSize = queueMaxSize;
        }
    }

    public void resetHistoricalMaximum() {
        synchronized (queue) {
            historicalMaximum = 0;
        }
    }

    public void addEvent(String channel, nConsumeEvent event) {
        ChannelEvent e = new ChannelEvent();
        e.event = event;
        e.channel = channel;
        synchronized (queue) {
            int length = queue.size();
            // Full queue (or one longer than a lowered limit) drops the event; a negative
            // queueMaxSize gives no limit, and zero drops everything.
            if (queueMaxSize >= 0 && length >= queueMaxSize) {
                log.info("Event ignored due to queue overflowed. Queue size: " + queueMaxSize);
            } else {
                queue.add(e);
                queue.notifyAll();
                // length was read before the add, so length + 1 is the current size: adding to a
                // queue of 3 can raise the maximum to 4.
                historicalMaximum = Math.max(historicalMaximum, length + 1);
            }
        }
    }

    public synchronized void start() {
        worker = new Thread(this, realm.getUrl() + " realm queue");
        worker.start();
    }

    public synchronized void stop() {
        // run tests this field in both loops, so clearing it and notifying ends the wait, and the
        // outer loop stops after one more batch is handled.
        worker = null;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public String format() {
        return new StringBuffer().append(String.valueOf(queue.size())).
            append(" events pending for ").append(realm.getUrl()).
            append(". History maximum of queue size: ").
            append(historicalMaximum).toString();
    }

    public void run() {
        try {
            while (worker != null) {
                ChannelEvent[] events;
                synchronized (queue) {
                    while (queue.isEmpty() && worker != null) {
                        queue.wait();
                    }
                    // The batch is taken under the lock and published outside it, so producers can
                    // keep adding while a batch is sent.
                    events = (ChannelEvent[]) queue.toArray(new ChannelEvent[0]);
                    queue.clear();
                }

                RealmRepository realmRepository = (RealmRepository) Registry.getInstance().lookup("RealmRepository");
                // When the connection is unavailable, the drained batch is neither published nor
                // put back, so those events are gone.
                if (realmRepository.isConnectionAvailable(realm.getUrl())) {
                    for (int i = 0; i < events.length; i++) {
                        // A failure to publish or to create the channel is logged for that event,
                        // and the rest of the batch is still sent.
                        try {
                            realm.getSession().create(events[i].channel).publish(events[i].event);
                        } catch (nBaseClientException e) {
                            log.error("Could not publish event " + events[i] +
                                      " to channel " + events[i].channel + " at realm " +
                                      realm.getUrl(), e);
                        } catch (CommsException e) {
                            log.error("Could not create channel wrapper for channel " +
                                      events[i].channel + " at realm " + realm.getUrl(), e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception, including an interrupt during wait, is logged and ends the
            // worker thread.
            log.error("Error in realm queue worker thread. Exiting", e);
        }
    }
}
