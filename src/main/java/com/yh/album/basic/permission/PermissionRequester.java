/*
 * Asks the user at runtime for storage write, storage read and fine location permissions. Only
 * those not yet granted are requested, and only on API 23 (M) and above.
 */
package com.yh.album.basic.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {
    private static final String TAG = PermissionRequester.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestStoragePermissions(Activity activity) {
        // Below M these permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // When everything is already granted no dialog is shown.
            if (permissionList.size() != 0) {
                String[] permissions = new String[permissionList.size()];
                permissionList.toArray(permissions);
                // The user's answer is delivered to the activity's onRequestPermissionsResult with
                // PERMISSION_STORAGE_REQUEST_CODE, so the activity must match on that code.
                activity.requestPermissions(permissions, PERMISSION_STORAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * Must stay distinct from the other request codes the same activity handles.
     */
    private static final int PERMISSION_STORAGE_REQUEST_CODE = 0x400;
}
