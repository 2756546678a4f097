/*
 * Grants trading-module permissions from JVM system properties read when an instance is created.
 * Any flag that is absent or not "true" leaves its module ungranted, and no deny entries are ever
 * added.
 */
package com.db.tradingplus.server.system;

import com.db.tradingplus.common.permission.Activity;
import com.db.tradingplus.common.permission.GlobalPermissionsService;
import com.db.tradingplus.common.permission.Permission;
import com.db.tradingplus.common.permission.PermissionAction;
import com.db.tradingplus.common.permission.PermissionSet;
import com.db.tradingplus.common.permission.TPlusActivity;

public class GlobalPermissionsServiceImpl implements GlobalPermissionsService {
	
    /**
     * Boolean.valueOf is true only for "true" in any case, so a missing property gives false.
     */
    private static boolean getBooleanProperty(String propertyName) {
    	return Boolean.valueOf(System.getProperty(propertyName)).booleanValue();
    }
    
    PermissionSet permissions = new PermissionSet();
    
    {
        if (getBooleanProperty("tplus.permission.module.fi"))   permissions.add(new Permission(TPlusActivity.FI,   PermissionAction.GRANT));
        
        // One flag grants two activities, FX and DBMP.
        if (getBooleanProperty("tplus.permission.module.fx"))   {
        	permissions.add(new Permission(TPlusActivity.FX,   PermissionAction.GRANT));
        	permissions.add(new Permission(TPlusActivity.DBMP,   PermissionAction.GRANT));
        }
        
        if (getBooleanProperty("tplus.permission.module.fxo"))  permissions.add(new Permission(TPlusActivity.FXO,  PermissionAction.GRANT));
        
        if (getBooleanProperty("tplus.permission.module.mm"))   permissions.add(new Permission(TPlusActivity.MM,   PermissionAction.GRANT));
        
        if (getBooleanProperty("tplus.permission.module.gtb"))  permissions.add(new Permission(TPlusActivity.GTB,  PermissionAction.GRANT));
    }

	public boolean isGranted(Activity activity) {
		return permissions.containsGrantFor(activity);
	}

	public boolean isDenied(Activity activity) {
		return permissions.containsDenyFor(activity);
	}

	/**
	 * Returns the instance's own set, not a copy, so any change a caller makes affects isGranted
	 * and isDenied.
	 */
	public PermissionSet getPermissions() {
		return permissions;
	}

}
