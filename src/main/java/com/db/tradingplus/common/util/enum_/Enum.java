package com.db.tradingplus.common.util.enum_;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base of the typesafe enumerations: each constant adds itself to its class's list of values.
 */
public abstract class Enum implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int ordinal;

    /**
     * Subclasses pass their own static list, which must be set before any constant is built.
     */
    protected Enum(Vector values, String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
        // Neither name nor ordinal is checked for repeats; get returns the first match.
        values.add(this);
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /**
     * Returns the value with the given name, or null.
     */
    public static Enum get(Vector values, String name) {
        for (Iterator i = values.iterator(); i.hasNext();) {
            Enum value = (Enum) i.next();
            // A null name matches nothing, so the result is null.
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the value with the given ordinal, or null.
     */
    public static Enum get(Vector values, int ordinal) {
        for (Iterator i = values.iterator(); i.hasNext();) {
            Enum value = (Enum) i.next();
            if (value.ordinal == ordinal) {
                return value;
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
