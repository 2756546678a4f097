package com.db.tradingplus.common.permission;

/**
 * Tells which activities are granted or denied for the whole installation.
 */
public interface GlobalPermissionsService {
    boolean isGranted(Activity activity);

    boolean isDenied(Activity activity);

    /**
     * A PermissionSet can hold a grant, a deny, both or neither for an activity.
     */
    PermissionSet getPermissions();
}
