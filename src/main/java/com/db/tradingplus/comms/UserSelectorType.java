/*
 * Typesafe enumeration with two constants, API at ordinal 0 and UI at ordinal 1. The static block
 * comes before the constant declarations, so values is non-null when it is passed to each
 * constructor.
 */
package com.db.tradingplus.comms;

import java.util.Vector;

public class UserSelectorType extends com.db.tradingplus.common.util.enum_.Enum {
    private static Vector values;

    static {
        values = new Vector();
    }

    public static final UserSelectorType API = new UserSelectorType(values, "API", 0);
    public static final UserSelectorType UI = new UserSelectorType(values, "UI", 1);

    protected UserSelectorType(Vector values, String name, int ordinal) {
        super(values, name, ordinal);
    }
}
