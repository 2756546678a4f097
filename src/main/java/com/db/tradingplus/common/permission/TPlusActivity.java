/*
 * Typesafe enumeration of the product modules that permissions refer to; each is an Activity whose
 * getName is its constant name. Ordinals run 0 to 5 in declaration order, and the values list must
 * be declared before the constants.
 */
package com.db.tradingplus.common.permission;

import java.util.Vector;

/**
 * The product modules.
 */
public class TPlusActivity extends com.db.tradingplus.common.util.enum_.Enum implements Activity {
    private static final long serialVersionUID = 1L;

    private static Vector values = new Vector();

    public static final TPlusActivity FI = new TPlusActivity("FI", 0);
    public static final TPlusActivity FX = new TPlusActivity("FX", 1);
    public static final TPlusActivity DBMP = new TPlusActivity("DBMP", 2);
    public static final TPlusActivity FXO = new TPlusActivity("FXO", 3);
    public static final TPlusActivity MM = new TPlusActivity("MM", 4);
    public static final TPlusActivity GTB = new TPlusActivity("GTB", 5);

    private TPlusActivity(String name, int ordinal) {
        super(values, name, ordinal);
    }
}
