package com.db.tradingplus.common.domain;

import java.io.Serializable;

/**
 * A currency pair, by its code such as EURUSD.
 */
public class CcyPair implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One code, not two currencies. With no equals, compare codes, not objects.
     */
    private String code;

    public CcyPair(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return code;
    }
}
