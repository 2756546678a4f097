// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/** Thrown by addSubscriber when a selector does not parse. */
public class nSelectorParserException extends nBaseClientException {

    public nSelectorParserException(String message) {
        super(message);
    }

    public nSelectorParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
