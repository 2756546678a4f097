// Stand-in for the realm client API: a small working replacement used by this project's build and tests; see stubs/ in the README.
package com.zalvavio.nirvana.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Named String or Long values of an event; selectors are evaluated against them.
 * Keys keep the order in which they were first put. Putting a null String value
 * removes the key.
 */
public class nEventProperties {

    private Vector keys = new Vector();
    private Hashtable values = new Hashtable();

    public nEventProperties() {
    }

    public void put(String key, String value) {
        set(key, value);
    }

    public void put(String key, long value) {
        set(key, Long.valueOf(value));
    }

    private synchronized void set(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("property key must not be null");
        }
        if (value == null) {
            if (values.remove(key) != null) {
                keys.removeElement(key);
            }
            return;
        }
        if (values.put(key, value) == null) {
            keys.addElement(key);
        }
    }

    /** The String or Long put under key, or null. */
    public synchronized Object get(String key) {
        return key == null ? null : values.get(key);
    }

    /** The value as text (decimal for a long), or null when absent. */
    public synchronized String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public synchronized boolean containsKey(String key) {
        return key != null && values.containsKey(key);
    }

    public synchronized int getSize() {
        return keys.size();
    }

    public synchronized Enumeration getKeysAsStrings() {
        return ((Vector) keys.clone()).elements();
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < keys.size(); i++) {
            Object k = keys.elementAt(i);
            Object v = values.get(k);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(k).append('=');
            if (v instanceof String) {
                sb.append('\'').append(v).append('\'');
            } else {
                sb.append(v).append('L');
            }
        }
        return sb.append('}').toString();
    }

    // wire form: parallel arrays of keys and values (String or Long)

    synchronized String[] keyArray() {
        String[] a = new String[keys.size()];
        keys.copyInto(a);
        return a;
    }

    synchronized Object[] valueArray() {
        Object[] a = new Object[keys.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = values.get(keys.elementAt(i));
        }
        return a;
    }

    static nEventProperties fromArrays(String[] k, Object[] v) {
        nEventProperties p = new nEventProperties();
        for (int i = 0; k != null && i < k.length; i++) {
            p.set(k[i], v[i]);
        }
        return p;
    }
}
