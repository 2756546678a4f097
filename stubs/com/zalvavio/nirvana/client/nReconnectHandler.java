// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/** Hears about the link of a session: it dropped, whether to connect again, and that it is back. */
public interface nReconnectHandler {

    void disconnected(nSession session);

    void reconnected(nSession session);

    boolean tryAgain(nSession session);
}
