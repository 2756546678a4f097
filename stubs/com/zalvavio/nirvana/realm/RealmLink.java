// Stand-in for the realm server: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.selector.SelectorParser;

/**
 * One client connection of the realm. Reads Object[] request frames
 * {op, requestId, args...} and answers each with {"reply", requestId, result,
 * errorKind, errorMessage}; events go out as {"event", subscriptionId, channel, eid,
 * keys, values, data, tag, ttl}. Ops: hello, chan, last, sub, unsub, pub, purge.
 */
class RealmLink {

    private static final String WIRE_FILTER =
            "java.lang.Object;java.lang.String;java.lang.Long;java.lang.Number;java.lang.Boolean;!*";

    private RealmServer server;
    private Socket socket;
    private ObjectOutputStream out;
    private volatile boolean open = true;

    RealmLink(RealmServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    void start() {
        Thread t = new Thread("realm-link-" + socket.getPort()) {
            public void run() {
                serve();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve() {
        try {
            socket.setTcpNoDelay(true);
            ObjectOutputStream o = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            o.flush();
            synchronized (this) {
                out = o;
            }
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(WIRE_FILTER));
            while (open) {
                Object[] f = (Object[]) in.readObject();
                handle(f);
            }
        } catch (Exception e) {
            // the client went away or sent something unreadable
        } finally {
            close();
            server.linkClosed(this);
        }
    }

    private void handle(Object[] f) throws IOException {
        String op = (String) f[0];
        Object result = null;
        String errorKind = null;
        String errorMessage = null;
        try {
            if ("hello".equals(op)) {
                result = "ok";
            } else if ("chan".equals(op)) {
                server.channel(channelName(f[2]));
            } else if ("last".equals(op)) {
                result = Long.valueOf(server.channel(channelName(f[2])).lastEid());
            } else if ("sub".equals(op)) {
                BooleanExpression selector = null;
                String text = (String) f[4];
                if (text != null && text.trim().length() > 0) {
                    try {
                        selector = SelectorParser.parse(text);
                    } catch (Exception e) {
                        errorKind = "selector";
                        Throwable why = e.getCause() != null ? e.getCause() : e;
                        errorMessage = "bad selector [" + text + "]: " + why.getMessage();
                    }
                }
                if (errorKind == null) {
                    result = Long.valueOf(server.channel(channelName(f[2])).subscribe(this, (Long) f[3], selector,
                            ((Long) f[5]).longValue(), (Long) f[6]));
                }
            } else if ("unsub".equals(op)) {
                server.channel(channelName(f[2])).unsubscribe(this, (Long) f[3]);
            } else if ("pub".equals(op)) {
                result = Long.valueOf(server.channel(channelName(f[2])).publish((String[]) f[3], (Object[]) f[4],
                        (byte[]) f[5], (String) f[6], (Long) f[7]));
            } else if ("purge".equals(op)) {
                result = Boolean.valueOf(server.channel(channelName(f[2])).purge(((Long) f[3]).longValue()));
            } else {
                errorKind = "error";
                errorMessage = "unknown request " + op;
            }
        } catch (IllegalArgumentException e) {
            errorKind = "argument";
            errorMessage = e.getMessage();
        } catch (Exception e) {
            errorKind = "error";
            errorMessage = "realm failed on " + op + ": " + e;
        }
        write(new Object[] {"reply", f[1], result, errorKind, errorMessage});
    }

    private static String channelName(Object o) {
        if (!(o instanceof String) || ((String) o).length() == 0) {
            throw new IllegalArgumentException("channel name must not be empty");
        }
        return (String) o;
    }

    /** Sends an event frame; a failed write closes the link. */
    void sendEvent(Long subscriptionId, String channel, RealmChannel.Stored e) {
        try {
            write(new Object[] {"event", subscriptionId, channel, Long.valueOf(e.id), e.keys, e.values, e.data,
                    e.tag, e.ttl});
        } catch (IOException x) {
            close();
        }
    }

    private void write(Object[] frame) throws IOException {
        ObjectOutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null) {
            throw new IOException("link not ready");
        }
        synchronized (o) {
            o.writeObject(frame);
            o.reset();
            o.flush();
        }
    }
}
