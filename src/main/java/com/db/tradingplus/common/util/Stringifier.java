/*
 * Accumulates a simple class name followed by name=value pairs. Every add overload funnels into
 * add(String, Object), which writes the opening bracket before the first pair and a comma before
 * each later one. toString closes the bracket: a Foo with a=1 and b=x gives Foo[a=1, b=x], and a
 * Foo with no pairs gives Foo[].
 */
package com.db.tradingplus.common.util;

/**
 * Builds toString texts of the form ClassName[name=value, ...].
 */
public class Stringifier {
    private StringBuffer buffer = new StringBuffer();
    private int count = 0;

    public Stringifier(Object object) {
        String className = object.getClass().getName();
        buffer.append(className.substring(className.lastIndexOf('.') + 1));
    }

    public void add(String name, Object value) {
        buffer.append(count++ == 0 ? "[" : ", ").append(name).append('=').append(value);
    }

    public void add(String name, String value) {
        add(name, (Object) value);
    }

    public void add(String name, boolean value) {
        add(name, String.valueOf(value));
    }

    public void add(String name, long value) {
        add(name, String.valueOf(value));
    }

    public void add(String name, String[] values) {
        if (values == null) {
            add(name, (Object) null);
            return;
        }
        StringBuffer text = new StringBuffer("{");
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "" : ", ").append(values[i]);
        }
        add(name, text.append('}').toString());
    }

    public void add(String name, byte[] values) {
        if (values == null) {
            add(name, (Object) null);
            return;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            // Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xF
            // drops the sign bits of negative bytes, so -1 gives ff.
            text.append(Character.forDigit((values[i] >> 4) & 0xF, 16)).append(Character.forDigit(values[i] & 0xF, 16));
        }
        add(name, text.toString());
    }

    public String toString() {
        return buffer.toString() + (count == 0 ? "[]" : "]");
    }
}
