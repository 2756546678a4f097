/*
 * Holds a currency code as an immutable value, and toString gives the bare code. It has no equals,
 * so instances compare by identity.
 */
package com.db.tradingplus.common.domain;

import java.io.Serializable;

/**
 * A currency, by its ISO code.
 */
public class Ccy implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;

    public Ccy(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return code;
    }
}
