/*
 * Audit event kinds built on the shared Enum base. Each constant registers itself by name and
 * ordinal in this class's own values vector and carries an AuditSeverity. valueOf looks names up
 * in that vector and throws for an unknown name instead of returning null.
 */
package com.db.tradingplus.server.domain;

import java.util.Vector;

/**
 * The kinds of audited events, each with its severity.
 */
public class AuditEventType extends com.db.tradingplus.common.util.enum_.Enum {
    private static final long serialVersionUID = 1L;

    /**
     * Must stay above the constants: static initializers run in textual order, and each
     * constructor passes this vector to super, so declaring it later would hand them null.
     */
    private static Vector values = new Vector();

    public static final AuditEventType CHAT_MESSAGE = new AuditEventType("CHAT_MESSAGE", 0, AuditSeverity.INFO);
    public static final AuditEventType SYSTEM_ERROR = new AuditEventType("SYSTEM_ERROR", 1, AuditSeverity.ERROR);

    private AuditSeverity severity;

    private AuditEventType(String name, int ordinal, AuditSeverity severity) {
        super(values, name, ordinal);
        this.severity = severity;
    }

    public AuditSeverity getSeverity() {
        return severity;
    }

    /**
     * Throws IllegalArgumentException for an unknown name.
     */
    public static AuditEventType valueOf(String name) {
        AuditEventType type = (AuditEventType) get(values, name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown audit event type: " + name);
        }
        return type;
    }
}
