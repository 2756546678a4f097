// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/**
 * The realm URLs a session may connect to, e.g. nsp://localhost:9000. Every scheme
 * (nsp, nhp, nsps, ...) is plain TCP here. A URL that cannot be parsed is kept and
 * reported when nSession.init() tries it.
 */
public class nSessionAttributes {

    private String[] urls;
    private String[] hosts;
    private int[] ports;

    public nSessionAttributes(String[] urls) {
        this.urls = urls == null ? new String[0] : urls.clone();
        hosts = new String[this.urls.length];
        ports = new int[this.urls.length];
        for (int i = 0; i < this.urls.length; i++) {
            parse(i);
        }
    }

    private void parse(int i) {
        ports[i] = -1;
        String s = urls[i];
        if (s == null) {
            return;
        }
        s = s.trim();
        int p = s.indexOf("://");
        if (p >= 0) {
            s = s.substring(p + 3);
        }
        p = s.indexOf('/');
        if (p >= 0) {
            s = s.substring(0, p);
        }
        p = s.lastIndexOf(':');
        if (p <= 0 || p == s.length() - 1) {
            return;
        }
        String host = s.substring(0, p);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            int port = Integer.parseInt(s.substring(p + 1));
            if (port > 0 && port < 65536 && host.length() > 0) {
                hosts[i] = host;
                ports[i] = port;
            }
        } catch (NumberFormatException e) {
            // left unparsed; init() reports it
        }
    }

    int getCount() {
        return urls.length;
    }

    String getUrl(int i) {
        return urls[i];
    }

    /** Host of URL i, or null when that URL could not be parsed. */
    String getHost(int i) {
        return hosts[i];
    }

    int getPort(int i) {
        return ports[i];
    }
}
