// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/** Makes sessions; call init() on the result to connect. */
public class nSessionFactory {

    private nSessionFactory() {
    }

    public static nSession create(nSessionAttributes attributes, nReconnectHandler handler, String user)
            throws nBaseClientException {
        if (attributes == null) {
            throw new nIllegalArgumentException("session attributes must not be null");
        }
        return new nSession(attributes, handler, user);
    }
}
