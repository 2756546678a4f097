// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/** Receives the events of a channel subscription. */
public interface nEventListener {

    void go(nConsumeEvent event);
}
