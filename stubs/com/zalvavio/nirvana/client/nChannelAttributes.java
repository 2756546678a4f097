// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

/** Names the channel to look up with nSession.findChannel. */
public class nChannelAttributes {

    private String name;

    public nChannelAttributes() {
    }

    public void setName(String name) throws nIllegalArgumentException {
        if (name == null || name.length() == 0) {
            throw new nIllegalArgumentException("channel name must not be null or empty");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
