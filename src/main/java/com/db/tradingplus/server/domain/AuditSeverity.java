/*
 * Two severity levels registered in their own values vector through the shared Enum base; each
 * AuditEventType constant carries one of them.
 */
package com.db.tradingplus.server.domain;

import java.util.Vector;

/**
 * How serious an audited event is.
 */
public class AuditSeverity extends com.db.tradingplus.common.util.enum_.Enum {
    private static final long serialVersionUID = 1L;

    /**
     * Declared before the constants, so it is already set when their constructors pass it to
     * super.
     */
    private static Vector values = new Vector();

    public static final AuditSeverity INFO = new AuditSeverity("INFO", 0);
    public static final AuditSeverity ERROR = new AuditSeverity("ERROR", 1);

    private AuditSeverity(String name, int ordinal) {
        super(values, name, ordinal);
    }
}
