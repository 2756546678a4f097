/*
 * Keeps permissions in insertion order and answers whether a grant or a deny exists for an
 * activity by scanning the list. Grants and denies are checked separately, so a set can hold both
 * for one activity and both queries then report true.
 */
package com.db.tradingplus.common.permission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of permissions.
 */
public class PermissionSet implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Duplicates are kept; add never checks for an existing entry.
     */
    private List permissions = new ArrayList();

    public synchronized void add(Permission permission) {
        permissions.add(permission);
    }

    public boolean containsGrantFor(Activity activity) {
        return contains(activity, PermissionAction.GRANT);
    }

    public boolean containsDenyFor(Activity activity) {
        return contains(activity, PermissionAction.DENY);
    }

    private synchronized boolean contains(Activity activity, PermissionAction action) {
        for (Iterator i = permissions.iterator(); i.hasNext();) {
            Permission permission = (Permission) i.next();
            // Activities compare with equals and actions by reference, so the scan stops at the
            // first exact pair.
            if (permission.getActivity().equals(activity) && permission.getAction() == action) {
                return true;
            }
        }
        return false;
    }

    public synchronized String toString() {
        return permissions.toString();
    }
}
