/*
 * Pairs an activity with GRANT or DENY; toString gives the action and then the activity's name,
 * such as GRANT FX. PermissionSet matches on the activity and action, not on the Permission
 * object.
 */
package com.db.tradingplus.common.permission;

import java.io.Serializable;

/**
 * An activity with the action that applies to it.
 */
public class Permission implements Serializable {
    private static final long serialVersionUID = 1L;

    private Activity activity;
    private PermissionAction action;

    public Permission(Activity activity, PermissionAction action) {
        this.activity = activity;
        this.action = action;
    }

    public Activity getActivity() {
        return activity;
    }

    public PermissionAction getAction() {
        return action;
    }

    public String toString() {
        return action + " " + activity.getName();
    }
}
