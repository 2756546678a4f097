/*
 * Checks that GlobalPermissionsServiceImpl grants activities from "tplus.permission.module.*"
 * system properties, read when an instance is built.
 */
package com.db.tradingplus.server.system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.common.permission.GlobalPermissionsService;
import com.db.tradingplus.common.permission.TPlusActivity;

import org.junit.Test;

public class GlobalPermissionsServiceImplTest {
    @Test
    public void grantsTheModulesWhosePropertyIsTrue() {
        // "true" and "TRUE" both grant, so case is ignored; "yes" does not grant.
        System.setProperty("tplus.permission.module.fx", "true");
        System.setProperty("tplus.permission.module.fi", "TRUE");
        System.setProperty("tplus.permission.module.mm", "yes");
        GlobalPermissionsService permissions = new GlobalPermissionsServiceImpl();
        assertTrue(permissions.isGranted(TPlusActivity.FX));
        // DBMP has no property of its own here and is granted through the fx setting.
        assertTrue(permissions.isGranted(TPlusActivity.DBMP));
        assertTrue(permissions.isGranted(TPlusActivity.FI));
        assertFalse(permissions.isGranted(TPlusActivity.MM));
        assertFalse(permissions.isGranted(TPlusActivity.FXO));
        // isDenied is not simply the opposite of isGranted: GTB is neither granted nor denied.
        assertFalse(permissions.isDenied(TPlusActivity.GTB));

        System.clearProperty("tplus.permission.module.fx");
        System.setProperty("tplus.permission.module.gtb", "true");
        // Properties are read at construction, so a new instance is needed to see the changes;
        // they also stay set for the rest of the JVM.
        permissions = new GlobalPermissionsServiceImpl();
        assertFalse(permissions.isGranted(TPlusActivity.DBMP));
        assertTrue(permissions.isGranted(TPlusActivity.GTB));
    }
}
