package com.db.tradingplus.common.permission;

/**
 * Something a permission grants or denies.
 */
public interface Activity {
    /**
     * Permission's text shows this name after the action.
     */
    String getName();
}
