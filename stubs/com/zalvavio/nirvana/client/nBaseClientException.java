// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/** Base checked exception of the client API. */
public class nBaseClientException extends Exception {

    public nBaseClientException(String message) {
        super(message);
    }

    public nBaseClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
