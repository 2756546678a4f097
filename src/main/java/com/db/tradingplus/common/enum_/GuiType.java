/*
 * Typesafe enumeration of front-end kinds; valueOf looks a constant up by name and yields null
 * when none matches.
 */
package com.db.tradingplus.common.enum_;

import java.util.Vector;

/**
 * The kinds of front end a user signs in with.
 */
public class GuiType extends com.db.tradingplus.common.util.enum_.Enum {
    private static final long serialVersionUID = 1L;

    /**
     * Declared before the constants, because each constant's constructor adds itself to this list
     * during static initialisation.
     */
    private static Vector values = new Vector();

    public static final GuiType B2B_CLIENT = new GuiType("B2B_CLIENT", 0);

    private GuiType(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static GuiType valueOf(String name) {
        return (GuiType) get(values, name);
    }
}
