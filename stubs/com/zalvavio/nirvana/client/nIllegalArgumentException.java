// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/** Thrown when a caller passes a missing or malformed argument. */
public class nIllegalArgumentException extends nBaseClientException {

    public nIllegalArgumentException(String message) {
        super(message);
    }

    public nIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
