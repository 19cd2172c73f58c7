package com.cyririo.fgo.fgowiki;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions a PermissionInterface names that are not granted yet.
 */
public class PermissionHelper {
    private final Activity activity;
    private final PermissionInterface permissionInterface;

    public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
        this.activity = activity;
        this.permissionInterface = permissionInterface;
    }

    /**
     * Reports success at once when everything is granted already; otherwise asks the system.
     */
    public void requestPermissions() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissionInterface.getPermissions()) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            permissionInterface.requestPermissionsSuccess();
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), permissionInterface.getPermissionsRequestCode());
        }
    }

    /**
     * True when the answer is to this helper's request and grants everything; a refusal is
     * reported through requestPermissionsFail instead.
     */
    public boolean requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != permissionInterface.getPermissionsRequestCode()) {
            return false;
        }
        // An interrupted request comes back with no results and counts as a refusal.
        if (grantResults.length == 0) {
            permissionInterface.requestPermissionsFail();
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionInterface.requestPermissionsFail();
                return false;
            }
        }
        return true;
    }
}
