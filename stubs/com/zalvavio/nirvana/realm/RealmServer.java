// Stand-in for the realm server: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.realm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory realm server for the com.zalvavio.nirvana.client stand-in. Listens on the
 * loopback interface and keeps named channels of stored events; each accepted socket
 * is served by a RealmLink on its own thread.
 *
 * Command line: java com.zalvavio.nirvana.realm.RealmServer PORT
 */
public class RealmServer {

    private int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;
    private Hashtable channels = new Hashtable();   // name -> RealmChannel
    private Vector links = new Vector();            // open RealmLinks

    /** @param port the port to listen on, 0 for any free port */
    public RealmServer(int port) {
        this.port = port;
    }

    /** Binds and starts accepting; afterwards getPort() gives the bound port. */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = ss;
        running = true;
        acceptThread = new Thread("realm-accept-" + ss.getLocalPort()) {
            public void run() {
                acceptLoop();
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** The bound port once started, else the port given to the constructor. */
    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    /**
     * Closes the listening socket and every client link. Stored channels are kept. Returns
     * once the accept thread has ended, so the port can be bound again.
     */
    public void stop() {
        ServerSocket ss;
        Thread accepting;
        synchronized (this) {
            running = false;
            ss = serverSocket;
            accepting = acceptThread;
        }
        if (ss != null) {
            try {
                ss.close();
                accepting.join();
            } catch (IOException e) {
                // already closed
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Object[] open = links.toArray();
        for (int i = 0; i < open.length; i++) {
            ((RealmLink) open[i]).close();
        }
    }

    private void acceptLoop() {
        ServerSocket ss = serverSocket;
        while (running) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                if (running) {
                    System.err.println("RealmServer: accept failed: " + e);
                }
                break;
            }
            RealmLink link = new RealmLink(this, s);
            links.addElement(link);
            if (!running) {
                link.close();
            }
            link.start();
        }
    }

    /** The channel of that name, created on first use. */
    RealmChannel channel(String name) {
        synchronized (channels) {
            RealmChannel c = (RealmChannel) channels.get(name);
            if (c == null) {
                c = new RealmChannel(name);
                channels.put(name, c);
            }
            return c;
        }
    }

    /** Called by a link when its socket is gone: drops its subscriptions. */
    void linkClosed(RealmLink link) {
        links.removeElement(link);
        Vector all;
        synchronized (channels) {
            all = new Vector(channels.values());
        }
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            ((RealmChannel) e.nextElement()).removeLink(link);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: RealmServer PORT");
            System.exit(2);
        }
        RealmServer server = new RealmServer(Integer.parseInt(args[0].trim()));
        server.start();
        System.out.println("Realm server listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getPort());
        server.acceptThread.join();
    }
}
