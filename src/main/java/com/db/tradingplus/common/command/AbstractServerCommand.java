package com.db.tradingplus.common.command;

import java.io.Serializable;

/**
 * A command a client sends to the server.
 */
public abstract class AbstractServerCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The command's arguments as text, for logs.
     */
    public abstract String formatArguments();

    /**
     * Drops the package: a command com.x.PlaceOrder with arguments "EURUSD, 100" prints as
     * PlaceOrder(EURUSD, 100).
     */
    public String toString() {
        String className = getClass().getName();
        return className.substring(className.lastIndexOf('.') + 1) + "(" + formatArguments() + ")";
    }
}
