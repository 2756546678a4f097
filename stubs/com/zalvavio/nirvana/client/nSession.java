// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.activemq.selector.SelectorParser;

/**
 * A link to a realm server. Wire form: Java object streams carrying Object[] frames.
 * Requests are {op, requestId, args...}; the realm answers {"reply", requestId, result,
 * errorKind, errorMessage} and pushes {"event", subscriptionId, channel, eid, keys,
 * values, data, tag, ttl}.
 *
 * Threads: a reader thread takes frames off the socket; events are handed to one
 * delivery thread per session that calls the listeners in arrival order, so a listener
 * may make synchronous calls from go(). disconnected() of the reconnect handler is
 * called once, from the reader thread, when the link drops (not after close()); then a
 * retry thread connects again, after a short pause each time, while tryAgain() answers
 * true and close() has not been called. Once connected it subscribes again as before
 * and calls reconnected().
 */
public class nSession {

    static final String WIRE_FILTER = "java.lang.Object;java.lang.String;java.lang.Long;java.lang.Number;java.lang.Boolean;!*";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final long CALL_TIMEOUT_MS = 60000;
    private static final long RETRY_PAUSE_MS = 500;

    /** A listener's subscription; next is the id of the first event it has not received. */
    private static class Subscription {
        Long id;
        String channel;
        nEventListener listener;
        String selector;
        long next;
    }

    private nSessionAttributes attributes;
    private nReconnectHandler handler;
    private String user;

    private Socket socket;
    private ObjectOutputStream out;
    private volatile boolean connected;
    private boolean closed;
    private boolean dropReported;
    private boolean reconnecting;                       // a retry thread is running
    private final Object connecting = new Object();     // one connect at a time
    private long nextId = 1;

    private Hashtable pending = new Hashtable();        // Long requestId -> Object[1] answer slot
    private Hashtable channels = new Hashtable();       // channel name -> nChannel
    private Hashtable subscriptions = new Hashtable();  // Long subscriptionId -> Subscription
    private Hashtable listenerIds = new Hashtable();    // channel name -> Hashtable(listener -> Long subscriptionId)
    private LinkedList queue = new LinkedList();        // event frames waiting for the delivery thread
    private boolean deliveryStop;
    private int generation;                             // bumped on every connect; older delivery threads end

    nSession(nSessionAttributes attributes, nReconnectHandler handler, String user) {
        this.attributes = attributes;
        this.handler = handler;
        this.user = user;
    }

    /** Connects to the first URL that answers; throws when none does. */
    public void init() throws nBaseClientException {
        synchronized (this) {
            closed = false;
        }
        connect();
    }

    /** Unless connected, connects to the first URL that answers and subscribes again as before. */
    private void connect() throws nBaseClientException {
        synchronized (connecting) {
            if (connected) {
                return;
            }
            StringBuffer failures = new StringBuffer();
            for (int i = 0; i < attributes.getCount(); i++) {
                String host = attributes.getHost(i);
                if (host == null) {
                    failures.append(" [").append(attributes.getUrl(i)).append(": malformed url]");
                    continue;
                }
                try {
                    open(host, attributes.getPort(i));
                } catch (Exception e) {
                    failures.append(" [").append(attributes.getUrl(i)).append(": ").append(e).append(']');
                    continue;
                }
                restoreSubscriptions();
                return;
            }
            throw new nBaseClientException("no realm answered:" + (failures.length() == 0 ? " no urls" : failures.toString()));
        }
    }

    /**
     * Subscribes each subscription again on a new link, going on after the last event it
     * received, or from the channel's start where the realm now holds fewer events than
     * that. A failure closes the link again.
     */
    private void restoreSubscriptions() throws nBaseClientException {
        Object[] subs;
        synchronized (this) {
            subs = subscriptions.values().toArray();
        }
        try {
            for (int i = 0; i < subs.length; i++) {
                Subscription s = (Subscription) subs[i];
                long last = ((Long) call("last", new Object[] {s.channel})).longValue();
                long from;
                synchronized (this) {
                    if (subscriptions.get(s.id) != s) {
                        continue;   // removed or replaced meanwhile
                    }
                    from = last < s.next - 1 ? 0 : s.next;
                    s.next = from;
                }
                call("sub", new Object[] {s.channel, s.id, s.selector, Long.valueOf(from), Long.valueOf(-1)});
            }
        } catch (nBaseClientException e) {
            closeQuietly(socket);
            throw e;
        }
    }

    private void open(String host, int port) throws Exception {
        InetAddress[] addresses = InetAddress.getAllByName(host);
        Exception last = null;
        for (int a = 0; a < addresses.length; a++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(addresses[a], port), CONNECT_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                s.setSoTimeout(CONNECT_TIMEOUT_MS);
                ObjectOutputStream o = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
                o.flush();
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(WIRE_FILTER));
                o.writeObject(new Object[] {"hello", Long.valueOf(0), user});
                o.flush();
                Object[] answer = (Object[]) in.readObject();
                if (!"reply".equals(answer[0]) || answer[3] != null) {
                    throw new IOException("not a realm answer");
                }
                s.setSoTimeout(0);
                start(s, o, in);
                return;
            } catch (Exception e) {
                last = e;
                closeQuietly(s);
            }
        }
        throw last;
    }

    private synchronized void start(Socket s, ObjectOutputStream o, final ObjectInputStream in) throws IOException {
        if (closed) {
            throw new IOException("session is closed");
        }
        socket = s;
        out = o;
        connected = true;
        dropReported = false;
        final int gen;
        synchronized (queue) {
            deliveryStop = false;
            gen = ++generation;
            queue.notifyAll();
        }
        final Socket mine = s;
        Thread reader = new Thread("nSession-reader-" + user) {
            public void run() {
                readLoop(in, mine);
            }
        };
        Thread delivery = new Thread("nSession-delivery-" + user) {
            public void run() {
                deliveryLoop(gen);
            }
        };
        reader.setDaemon(true);
        delivery.setDaemon(true);
        reader.start();
        delivery.start();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Closes the link; the reconnect handler is not told. */
    public void close() {
        Socket s;
        synchronized (this) {
            closed = true;
            connected = false;
            s = socket;
        }
        closeQuietly(s);
        wakeCallers();
        synchronized (queue) {
            queue.clear();
            deliveryStop = true;
            queue.notifyAll();
        }
    }

    /** The named channel; the realm creates it on first use. */
    public nChannel findChannel(nChannelAttributes attrs) throws nBaseClientException {
        if (attrs == null || attrs.getName() == null) {
            throw new nIllegalArgumentException("channel attributes with a name are needed");
        }
        String name = attrs.getName();
        call("chan", new Object[] {name});
        synchronized (this) {
            nChannel c = (nChannel) channels.get(name);
            if (c == null) {
                c = new nChannel(this, name);
                channels.put(name, c);
            }
            return c;
        }
    }

    public String toString() {
        return "nSession[user=" + user + ", connected=" + connected + "]";
    }

    // ---- subscriptions ----

    void subscribe(String channel, nEventListener listener, String selector, long eid) throws nBaseClientException {
        if (listener == null) {
            throw new nIllegalArgumentException("listener must not be null");
        }
        if (selector != null && selector.trim().length() == 0) {
            selector = null;
        }
        if (selector != null) {
            try {
                SelectorParser.parse(selector);
            } catch (Exception e) {
                Throwable why = e.getCause() != null ? e.getCause() : e;
                throw new nSelectorParserException("bad selector [" + selector + "]: " + why.getMessage(), e);
            }
        }
        checkConnected();
        Long id;
        Long old;
        Hashtable ids;
        Subscription s = new Subscription();
        synchronized (this) {
            ids = (Hashtable) listenerIds.get(channel);
            if (ids == null) {
                ids = new Hashtable();
                listenerIds.put(channel, ids);
            }
            id = Long.valueOf(nextId++);
            old = (Long) ids.put(listener, id);
            if (old != null) {
                subscriptions.remove(old);   // events still queued for the old subscription are dropped
            }
            s.id = id;
            s.channel = channel;
            s.listener = listener;
            s.selector = selector;
            s.next = eid >= 0 ? eid : 0;
            subscriptions.put(id, s);
        }
        try {
            Long last = (Long) call("sub", new Object[] {channel, id, selector, Long.valueOf(eid), old == null ? Long.valueOf(-1) : old});
            synchronized (this) {
                if (eid < 0 && s.next <= last.longValue()) {
                    s.next = last.longValue() + 1;   // new events only: those stored now count as seen
                }
            }
        } catch (nBaseClientException e) {
            synchronized (this) {
                subscriptions.remove(id);
                if (id.equals(ids.get(listener))) {
                    ids.remove(listener);
                }
            }
            throw e;
        }
    }

    void unsubscribe(String channel, nEventListener listener) throws nBaseClientException {
        checkConnected();
        Long id = null;
        synchronized (this) {
            Hashtable ids = (Hashtable) listenerIds.get(channel);
            if (ids != null && listener != null) {
                id = (Long) ids.remove(listener);
            }
            if (id != null) {
                subscriptions.remove(id);
            }
        }
        if (id != null) {
            call("unsub", new Object[] {channel, id});
        }
    }

    // ---- requests ----

    private void checkConnected() throws nBaseClientException {
        if (!connected) {
            throw new nBaseClientException("session is not connected");
        }
    }

    /** Sends a request and waits for the realm's answer; returns its result. */
    Object call(String op, Object[] args) throws nBaseClientException {
        Object[] slot = new Object[1];
        Long id;
        ObjectOutputStream o;
        synchronized (this) {
            checkConnected();
            id = Long.valueOf(nextId++);
            pending.put(id, slot);
            o = out;
        }
        Object[] frame = new Object[args.length + 2];
        frame[0] = op;
        frame[1] = id;
        System.arraycopy(args, 0, frame, 2, args.length);
        try {
            synchronized (o) {
                o.writeObject(frame);
                o.reset();
                o.flush();
            }
        } catch (IOException e) {
            pending.remove(id);
            closeQuietly(socket);   // the reader thread notices and reports the drop
            throw new nBaseClientException("link to the realm failed: " + e, e);
        }
        Object[] answer;
        try {
            synchronized (slot) {
                long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
                while (slot[0] == null && connected) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    slot.wait(left);
                }
                answer = (Object[]) slot[0];
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new nBaseClientException("interrupted while waiting for the realm", e);
        } finally {
            pending.remove(id);
        }
        if (answer == null) {
            throw new nBaseClientException(connected ? "no answer from the realm to " + op : "session is not connected");
        }
        if (answer[3] != null) {
            String message = (String) answer[4];
            if ("selector".equals(answer[3])) {
                throw new nSelectorParserException(message);
            }
            if ("argument".equals(answer[3])) {
                throw new nIllegalArgumentException(message);
            }
            throw new nBaseClientException(message);
        }
        return answer[2];
    }

    private void wakeCallers() {
        for (Enumeration e = pending.elements(); e.hasMoreElements();) {
            Object slot = e.nextElement();
            synchronized (slot) {
                slot.notifyAll();
            }
        }
    }

    // ---- threads ----

    private void readLoop(ObjectInputStream in, Socket mine) {
        try {
            while (true) {
                Object[] frame = (Object[]) in.readObject();
                if ("reply".equals(frame[0])) {
                    Object[] slot = (Object[]) pending.get(frame[1]);
                    if (slot != null) {
                        synchronized (slot) {
                            slot[0] = frame;
                            slot.notifyAll();
                        }
                    }
                } else if ("event".equals(frame[0])) {
                    synchronized (this) {
                        Subscription s = (Subscription) subscriptions.get(frame[1]);
                        if (s != null) {
                            s.next = ((Long) frame[3]).longValue() + 1;
                        }
                    }
                    synchronized (queue) {
                        queue.addLast(frame);
                        queue.notifyAll();
                    }
                }
            }
        } catch (Exception e) {
            linkDropped(mine);
        }
    }

    private void linkDropped(Socket mine) {
        boolean report;
        boolean retry;
        synchronized (this) {
            if (mine != socket) {
                return;
            }
            connected = false;
            report = !closed && !dropReported;
            dropReported = true;
            retry = report && handler != null && !reconnecting;
            reconnecting = reconnecting || retry;
        }
        closeQuietly(mine);
        wakeCallers();
        synchronized (queue) {
            deliveryStop = true;    // the delivery thread ends once the queue is drained
            queue.notifyAll();
        }
        if (report && handler != null) {
            try {
                handler.disconnected(this);
            } catch (Throwable t) {
                System.err.println("nSession: reconnect handler failed");
                t.printStackTrace();
            }
        }
        if (retry) {
            Thread t = new Thread("nSession-retry-" + user) {
                public void run() {
                    retryLoop();
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    private void retryLoop() {
        try {
            while (keepTrying()) {
                try {
                    connect();
                } catch (nBaseClientException e) {
                    continue;
                }
                synchronized (this) {
                    if (!connected) {
                        continue;   // dropped again meanwhile
                    }
                    reconnecting = false;
                }
                handler.reconnected(this);
                return;
            }
        } catch (InterruptedException e) {
            // ends the tries
        } catch (Throwable t) {
            System.err.println("nSession: reconnect handler failed");
            t.printStackTrace();
        }
        synchronized (this) {
            reconnecting = false;
        }
    }

    /** Pauses, then whether to try again: not closed, and the handler asks for it. */
    private boolean keepTrying() throws InterruptedException {
        Thread.sleep(RETRY_PAUSE_MS);
        synchronized (this) {
            if (closed) {
                return false;
            }
        }
        return handler.tryAgain(this);
    }

    private void deliveryLoop(int gen) {
        while (true) {
            Object[] f;
            synchronized (queue) {
                while (queue.isEmpty() || gen != generation) {
                    if (deliveryStop || gen != generation) {
                        return;
                    }
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                f = (Object[]) queue.removeFirst();
            }
            Subscription sub = (Subscription) subscriptions.get(f[1]);
            if (sub == null) {
                continue;   // removed or replaced meanwhile
            }
            nConsumeEvent event = new nConsumeEvent(nEventProperties.fromArrays((String[]) f[4], (Object[]) f[5]),
                    (byte[]) f[6]);
            event.setDelivered(((Long) f[3]).longValue(), (String) f[2]);
            event.setEventTag((String) f[7]);
            event.setTTL(((Long) f[8]).longValue());
            try {
                sub.listener.go(event);
            } catch (Throwable t) {
                System.err.println("nSession: listener failed on " + event);
                t.printStackTrace();
            }
        }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
