/*
 * Two-valued typesafe enumeration, GRANT with ordinal 0 and DENY with ordinal 1, telling whether a
 * permission allows or forbids its activity. The values list is filled as the constants are built.
 */
package com.db.tradingplus.common.permission;

import java.util.Vector;

/**
 * Whether a permission grants or denies its activity.
 */
public class PermissionAction extends com.db.tradingplus.common.util.enum_.Enum {
    private static final long serialVersionUID = 1L;

    private static Vector values = new Vector();

    public static final PermissionAction GRANT = new PermissionAction("GRANT", 0);
    public static final PermissionAction DENY = new PermissionAction("DENY", 1);

    private PermissionAction(String name, int ordinal) {
        super(values, name, ordinal);
    }
}
