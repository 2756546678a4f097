/*
 * Keeps one connection to a messaging realm and sends all network work for it through a single
 * background thread. Callers enqueue outgoing chat messages, channel subscriptions and purge
 * requests under the object's monitor and wake the thread with notifyAll. run waits on the same
 * monitor, takes at most one item from each queue per pass, and makes the client calls outside the
 * lock. When no session is connected, run opens one from the realm URL list and queues every
 * registered channel for resubscription. On a client exception it closes the session, rotates the
 * URL list and sleeps before reconnecting, and a message it failed to send is reported to the
 * ChatMessagesReceiver.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.util.Stringifier;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class MessagingSession implements Runnable {

    /**
     * Milliseconds that run sleeps after a client exception before its next connection attempt,
     * which is one minute.
     */
    private static final int RECONNECTION_DELAY = 60000;
    private Log log = LogFactory.getLog(MessagingSession.class);
    private nSession session;
    private String realmName;
    private String[] realmUrls;
    /**
     * Channels subscribed on the current session, keyed by channel name; a later subscription with
     * the same name replaces the entry. resubscribeAllChannels empties it whenever the session is
     * replaced.
     */
    private Map subscribedChannelAttribsByChannelName = new HashMap();
    private nReconnectHandler reconnectHandler;
    private String nirvanaUserName;
    private ChatMessagesReceiver chatMessagesReceiver;
    /**
     * Loop flag for run; it is read and written under the monitor, so the wait condition in run
     * sees a change made by stop.
     */
    private boolean running;
    /**
     * Work queues filled by publish, addChannelSubscriber and purge and drained in FIFO order by
     * run, at most one item from each per pass.
     */
    private LinkedList pendingMessages = new LinkedList();
    private LinkedList channelsToSubscribe = new LinkedList();
    private LinkedList messagesToPurge = new LinkedList();
    /**
     * Encrypted messages that were published and not yet acknowledged, keyed by message id; run
     * adds them and acknowledge removes them.
     */
    private HashMap acknowledgingMessages = new HashMap();

    private void startPublishingThread() {
        // The flag is set before the thread starts, so the first isRunning check in run passes.
        running = true;
        Thread thread = new Thread(this, "Nirvana publisher for " + realmName);
        thread.start();
        log.info("Nirvana publisher thread is started for " + realmName);
    }

    public synchronized void stopPublishingThread() {
        // Wakes run if it is waiting for work; it then finishes its current pass, unsubscribes and
        // closes the session. If run is in the reconnection sleep, it exits only after that sleep
        // ends.
        running = false;
        notifyAll();
    }

    public ChatMessagesReceiver getChatMessagesReceiver() {
        return chatMessagesReceiver;
    }

    public void setChatMessagesReceiver(ChatMessagesReceiver chatMessagesReceiver) {
        this.chatMessagesReceiver = chatMessagesReceiver;
    }

    public String[] getRealmUrls() {
        return realmUrls;
    }

    public void setRealmUrls(String[] realmUrls) {

        // Null or empty arrays are rejected because the connect step reads element 0 and passes
        // the whole array to the session attributes.
        if (realmUrls == null || realmUrls.length <= 0) {
            throw new RuntimeException("No realm urls are configured for " + realmName);
        }
        this.realmUrls = realmUrls;
    }

    /**
     * Moves the first URL to the end so the next connection tries the following URL first; for
     * example [a, b, c] becomes [b, c, a]. With a single URL the array is left as it is.
     */
    public void rotateRealmUrls() {
        String[] currentRealmUrls = getRealmUrls();
        int length = currentRealmUrls.length;

        if (length < 2) {
            return;
        }

        String[] newRealmUrls = new String[length];
        newRealmUrls[length - 1] = currentRealmUrls[0];

        for (int i = 0; i < (length - 1); i++) {
            newRealmUrls[i] = currentRealmUrls[i + 1];
        }

        setRealmUrls(newRealmUrls);
    }

    public synchronized boolean isConnected() {
        return (session != null && session.isConnected());
    }

    /**
     * Throws a RuntimeException for a channel that is not in the subscribed map, including one
     * that is only queued.
     */
    public synchronized boolean isChannelAlive(String channelName) {
        return getSubscribedChannelAttributes(channelName).isAlive();
    }

    public synchronized void processReceivedEventId(String channelName, long eid) {
        SubscribedChannelAttributes subscribedChannelAttribs = getSubscribedChannelAttributes(channelName);

        // A replaying channel becomes alive once it receives an event at or past the last event id
        // recorded when it was subscribed. With a snapshot of 120, events 118 and 119 leave it not
        // alive and event 120 makes it alive. This method never sets it back to not alive.
        if (eid >= subscribedChannelAttribs.getSnapshottedEId()) {
            subscribedChannelAttribs.setAlive(true);
        }
    }

    private SubscribedChannelAttributes getSubscribedChannelAttributes(String channelName) {
        SubscribedChannelAttributes subscribedChannelAttribs = (SubscribedChannelAttributes) subscribedChannelAttribsByChannelName.get(channelName);

        if (subscribedChannelAttribs != null) {
            return subscribedChannelAttribs;
        } else {
            throw new RuntimeException("Channel " + channelName + " is not subscribed");
        }
    }

    public synchronized boolean hasSubscribedChannelAttributes(String channelName) {
        return subscribedChannelAttribsByChannelName.containsKey(channelName);
    }

    private synchronized void addSubscribedChannel(SubscribedChannelAttributes subscribedChannelAttribs) {
        subscribedChannelAttribsByChannelName.put(subscribedChannelAttribs.getChannelName(), subscribedChannelAttribs);
    }

    /**
     * Only builds the attributes; they take effect once addChannelSubscriber queues them and run
     * subscribes them. A negative starting id means no replay.
     */
    public SubscribedChannelAttributes createSubscribedChannelAttributes(String channelName, String selector,
            nEventListener eventListener, long startingEId) {
        SubscribedChannelAttributes subscribedChannelAttribs = new SubscribedChannelAttributes();
        subscribedChannelAttribs.setChannelName(channelName);
        subscribedChannelAttribs.setSelector(selector);
        subscribedChannelAttribs.setEventListener(eventListener);
        subscribedChannelAttribs.setStartingEId(startingEId);

        //a channel replayed from a starting event id is not alive until it has caught up
        if (startingEId >= 0) {
            subscribedChannelAttribs.setAlive(false);
        } else {
            subscribedChannelAttribs.setAlive(true);
        }

        return subscribedChannelAttribs;
    }

    public synchronized long getStartingEID(String channelName) {
        return getSubscribedChannelAttributes(channelName).getStartingEId();
    }

    /**
     * The channel is identified only by name, which is what findChannel is given here.
     */
    private nChannelAttributes getChannelAttributes(String channelName) throws nIllegalArgumentException {
        nChannelAttributes channelAttribs = new nChannelAttributes();
        channelAttribs.setName(channelName);
        return channelAttribs;
    }

    /**
     * Needs a current session; getSession returns null while disconnected, and the dereference
     * then fails.
     */
    public nChannel getChannel(String channelName) throws nBaseClientException {
        return getSession().findChannel(getChannelAttributes(channelName));
    }

    public synchronized nSession getSession() {
        return session;
    }

    /**
     * Each overload queues the attributes and wakes run; the actual subscription happens later on
     * the publisher thread. This overload passes an empty selector, so the channel is subscribed
     * without one.
     */
    public synchronized void addChannelSubscriber(String channelName, nEventListener eventListener, long startingEId) throws
            nBaseClientException {
        SubscribedChannelAttributes subscribedChannelAttribs = createSubscribedChannelAttributes(channelName, "", eventListener,
                startingEId);
        addChannelSubscriber(subscribedChannelAttribs);
        notifyAll();
    }

    public synchronized void addChannelSubscriber(String channelName, nEventListener eventListener, String selector) throws
            nBaseClientException {
        // A starting id of -1 makes the attributes start alive, so no replay is requested.
        SubscribedChannelAttributes subscribedChannelAttribs = createSubscribedChannelAttributes(channelName, selector,
                eventListener, -1);
        addChannelSubscriber(subscribedChannelAttribs);
        notifyAll();
    }

    public synchronized void addChannelSubscriber(String channelName, nEventListener eventListener, String selector, long startingEId) throws
            nBaseClientException {
        SubscribedChannelAttributes subscribedChannelAttribs = createSubscribedChannelAttributes(channelName, selector,
                eventListener, startingEId);
        addChannelSubscriber(subscribedChannelAttribs);
        notifyAll();
    }

    /**
     * Only queues the attributes; the public overloads do the notify. The catch blocks in run also
     * use this method to requeue a subscription that failed, and they need no notify because run
     * is the waiting thread.
     */
    private synchronized void addChannelSubscriber(SubscribedChannelAttributes subscribedChannelAttribs) {
        channelsToSubscribe.add(subscribedChannelAttribs);
    }

    /**
     * Moves all subscribed channels back onto the queue (once: those already queued stay as
     * they are) and empties the map, so they are subscribed again one per loop pass on the new
     * session and isChannelAlive throws for them until then.
     */
    private synchronized void resubscribeAllChannels() {
        Iterator iterator = subscribedChannelAttribsByChannelName.values().iterator();

        while (iterator.hasNext()) {
            SubscribedChannelAttributes subscribedChannelAttribs = (SubscribedChannelAttributes) iterator.next();
            if (!channelsToSubscribe.contains(subscribedChannelAttribs)) {
                channelsToSubscribe.addLast(subscribedChannelAttribs);
            }
        }

        subscribedChannelAttribsByChannelName.clear();
    }

    /**
     * The channel is looked up before it is registered, so a failed lookup registers nothing. The
     * entry is registered before addSubscriber, so isChannelAlive and processReceivedEventId can
     * find it while the subscription is being made.
     */
    private void subscribe(SubscribedChannelAttributes subscribedChannelAttribs) throws nBaseClientException {
        nChannel channel = getChannel(subscribedChannelAttribs.getChannelName());
        addSubscribedChannel(subscribedChannelAttribs);

        // For a replaying channel, records the channel's current last event id as the catch-up
        // target that processReceivedEventId checks.
        if (!subscribedChannelAttribs.isAlive()) {
            subscribedChannelAttribs.setSnapshottedEId(channel.getLastEID());
        }

        // Picks one of four calls: replay with selector, replay without selector, live with
        // selector, or live without selector. A channel that processReceivedEventId already marked
        // alive is therefore resubscribed after a reconnect as live, with no replay from its
        // starting id.
        if (!subscribedChannelAttribs.isAlive() && !subscribedChannelAttribs.getSelector().equals("")) {
            channel.addSubscriber(subscribedChannelAttribs.getEventListener(), subscribedChannelAttribs.getSelector(),
                    subscribedChannelAttribs.getStartingEId());
        } else {
            if (!subscribedChannelAttribs.isAlive()) {
                channel.addSubscriber(subscribedChannelAttribs.getEventListener(), subscribedChannelAttribs.getStartingEId());
            } else {
                if (!subscribedChannelAttribs.getSelector().equals("")) {
                    channel.addSubscriber(subscribedChannelAttribs.getEventListener(), subscribedChannelAttribs.getSelector());
                } else {
                    channel.addSubscriber(subscribedChannelAttribs.getEventListener());
                }
            }
        }

        log.info("Subscribed to " + subscribedChannelAttribs);
    }

    /**
     * Subscribes every registered channel on the calling thread and holds the monitor during each
     * network call.
     */
    public synchronized void subscribeAll() throws nBaseClientException {
        Iterator iterator = subscribedChannelAttribsByChannelName.values().iterator();

        while (iterator.hasNext()) {
            SubscribedChannelAttributes subscribedChannelAttribs = (SubscribedChannelAttributes) iterator.next();
            subscribe(subscribedChannelAttribs);
        }
    }

    /**
     * Removes each registered listener; the first client exception ends the loop, so the remaining
     * channels keep their listeners. run calls this after its loop ends.
     */
    public synchronized void unsubscribeAll() throws nBaseClientException {
        Iterator iterator = subscribedChannelAttribsByChannelName.values().iterator();

        while (iterator.hasNext()) {
            SubscribedChannelAttributes subscribedChannelAttribs = (SubscribedChannelAttributes) iterator.next();
            nChannel channel = getChannel(subscribedChannelAttribs.getChannelName());
            channel.removeSubscriber(subscribedChannelAttribs.getEventListener());
            log.info("Usubscribed from channel" + subscribedChannelAttribs.getChannelName() + " from realm " + realmName);
        }
    }

    /**
     * run later purges the event with the message's event id from the channel named in the
     * message.
     */
    public synchronized void purge(ChatMessage message) {
        messagesToPurge.addLast(message);
        notifyAll();
    }

    /**
     * Each call starts another publisher thread, and all such threads share the same queues and
     * session.
     */
    public synchronized void start(nReconnectHandler reconnectHandler, String nirvanaUserName,
            ChatMessagesReceiver chatMessagesReceiver) {
        this.reconnectHandler = reconnectHandler;
        this.nirvanaUserName = nirvanaUserName;
        this.chatMessagesReceiver = chatMessagesReceiver;
        startPublishingThread();
    }

    public String getRealmName() {
        return realmName;
    }

    public synchronized void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public synchronized void publish(ChatMessage message) {
        pendingMessages.addLast(message);
        notifyAll();
    }

    /**
     * An id that is not in the map is ignored.
     */
    public synchronized void acknowledge(String messageId) {
        acknowledgingMessages.remove(messageId);
    }

    public synchronized void stop() {
        stopPublishingThread();
    }

    /**
     * Setting the field to null makes isConnected false, which sends run into the connect branch
     * on its next pass.
     */
    private synchronized void closeNirvanaSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    public synchronized void setNirvanaSession(nSession session) {
        this.session = session;
    }

    /**
     * Each pass either connects or does at most one subscription, one purge and one publish, in
     * that order, so a long publish queue cannot hold back subscriptions or purges.
     */
    public void run() {
        ChatMessage chatMessage;
        SubscribedChannelAttributes subscribedChannelAttribs;
        nChannel channel;

        while (isRunning()) {
            chatMessage = null;
            subscribedChannelAttribs = null;
            ChatMessage chatMessageToPurge = null;

            try {
                if (isConnected()) {
                    chatMessage = null;
                    chatMessageToPurge = null;
                    subscribedChannelAttribs = null;

                    //wait until there is some work to do
                    synchronized (this) {
                        // The condition is re-checked after every wake; running is read directly
                        // because the monitor is already held.
                        while (running && pendingMessages.isEmpty() && channelsToSubscribe.isEmpty() && messagesToPurge.isEmpty()) {
                            wait();
                        }

                        // When stopped, only the subscription step is skipped; the purge and
                        // publish steps below still run once in this pass if their queues hold
                        // items.
                        if (running) {
                            if (!channelsToSubscribe.isEmpty()) {
                                subscribedChannelAttribs = (SubscribedChannelAttributes) channelsToSubscribe.removeFirst();
                            }
                        }
                    }

                    // Subscribing happens outside the monitor so the network call does not block
                    // callers that only enqueue; if it throws, the catch blocks put the same
                    // attributes back on the queue. Once subscribed, a later failure in this pass
                    // does not requeue them.
                    if (subscribedChannelAttribs != null) {
                        subscribe(subscribedChannelAttribs);
                        subscribedChannelAttribs = null;
                    }

                    synchronized (this) {
                        if (!messagesToPurge.isEmpty()) {
                            chatMessageToPurge = (ChatMessage) messagesToPurge.removeFirst();
                        }
                    }

                    // If the purge throws, the exception is handled by the catch blocks below and
                    // the request is not requeued.
                    if (chatMessageToPurge != null) {
                        channel = getChannel(chatMessageToPurge.getChannelName());
                        channel.purgeEvent(chatMessageToPurge.getEventId());
                    }

                    synchronized (this) {
                        if (!pendingMessages.isEmpty()) {
                            chatMessage = (ChatMessage) pendingMessages.removeFirst();
                        }
                    }

                    if (chatMessage != null) {
                        nConsumeEvent event = new nConsumeEvent(ChatUtils.convertProperties(chatMessage.getProperties()),
                                chatMessage.getData());
                        event.setTTL(0);
                        channel = getChannel(chatMessage.getChannelName());
                        // If the publish throws, chatMessage is still set, so the catch blocks
                        // report it through reportDeliveryFailure; it is not requeued.
                        channel.publish(event);

                        // Only encrypted messages are tracked for acknowledgement, and only after
                        // publish returned normally.
                        if (chatMessage.getMessageType().isEncryptedMessage()) {
                            EncryptedChatMessage encryptedChatMessage = (EncryptedChatMessage) chatMessage;

                            synchronized (this) {
                                acknowledgingMessages.put(encryptedChatMessage.getMessageId(), encryptedChatMessage);
                            }
                        }
                    }
                } else {
                    // A session that lost its connection is closed first and its channels are
                    // queued for the new one. The session is registered before init so that
                    // isConnected and getSession see it; if init throws, the nBaseClientException
                    // handler closes it and clears the field.
                    resubscribeAllChannels();
                    closeNirvanaSession();
                    // The log shows only the first URL; the session attributes get the whole list
                    // in its current rotated order.
                    log.info("Connecting to " + getRealmUrls()[0]);
                    nSessionAttributes atr = new nSessionAttributes(getRealmUrls());
                    nSession newSession = nSessionFactory.create(atr, reconnectHandler, nirvanaUserName);
                    setNirvanaSession(newSession);
                    newSession.init();
                    log.info("Connected to " + getRealmUrls()[0]);
                }
            } catch (InterruptedException interruptedException) {
                reportDeliveryFailure(chatMessage, interruptedException);
                setRunning(false);
            } catch (nBaseClientException e) {
                // A subscription that failed before subscribedChannelAttribs was cleared goes back
                // on the queue, and resubscribeAllChannels skips it if it is already queued.
                if (subscribedChannelAttribs != null) {
                    addChannelSubscriber(subscribedChannelAttribs);
                }

                // Same teardown as the disconnected branch, plus a rotation so the next connection
                // starts with the next URL; with [a, b], a failure while connected to a makes the
                // next attempt log b.
                resubscribeAllChannels();
                closeNirvanaSession();
                rotateRealmUrls();
                reportDeliveryFailure(chatMessage, e);

                try {
                    log.info("Reconnection to " + getRealmUrls()[0] + " is sheduled in " + RECONNECTION_DELAY + " ms");
                    // stop does not interrupt this sleep, so a stop requested now takes effect
                    // only after the delay.
                    Thread.sleep(RECONNECTION_DELAY);
                } catch (Exception e1) {
                    log.info("Reconnection sleep is interrupted");
                    setRunning(false);
                }
            } catch (Exception e) {
                // Other exceptions keep the session; the loop continues at once with no delay.
                if (subscribedChannelAttribs != null) {
                    addChannelSubscriber(subscribedChannelAttribs);
                }

                reportDeliveryFailure(chatMessage, e);
            }
        }

        // Runs on the publisher thread once running is false.
        try {
            unsubscribeAll();
        } catch (nBaseClientException e) {
            log.error("Unable to unsubscribe from " + realmName, e);
        }

        closeNirvanaSession();
        log.info("Nirvana publisher thread stopped for " + realmName);
    }

    /**
     * Only a message taken in the current pass is handed to the receiver together with the realm
     * name; otherwise the exception is only logged.
     */
    private void reportDeliveryFailure(ChatMessage chatMessage, Exception e) {
        if (chatMessage != null) {
            log.error("Unable to send message to " + realmName + ": " + chatMessage, e);
            getChatMessagesReceiver().onDeliveryFailure(realmName, chatMessage);
        } else {
            log.error("Exception in " + realmName + " nirvana publisher thread ", e);
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Includes only configuration values, not the session, the queues or the subscription state.
     */
    @Override
    public String toString() {
        Stringifier stringifier = new Stringifier(this);
        stringifier.add("realmName", realmName);
        stringifier.add("realmUrls", realmUrls);
        stringifier.add("chatMessagesReceiver", chatMessagesReceiver);
        stringifier.add("nirvanaUserName", nirvanaUserName);
        return stringifier.toString();
    }
}
