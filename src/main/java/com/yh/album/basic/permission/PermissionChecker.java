/*
 * Checks whether any runtime permission in a set is currently denied to the app.
 */
package com.yh.album.basic.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    private final Context appContext;

    public PermissionChecker(Context context) {
        // Only the application context is kept, so a checker built from an Activity does not hold
        // that Activity.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Stops at the first denied permission; an empty argument list returns false.
     */
    public boolean lacksAnyPermission(String... permissions) {
        boolean lack = false;
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                lack = true;
                break;
            }
        }
        return lack;
    }

    private boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission)
                == PackageManager.PERMISSION_DENIED;
    }
}
