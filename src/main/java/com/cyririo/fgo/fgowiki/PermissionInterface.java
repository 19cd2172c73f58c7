package com.cyririo.fgo.fgowiki;

/**
 * A screen that asks for runtime permissions through PermissionHelper.
 */
public interface PermissionInterface {
    int getPermissionsRequestCode();

    String[] getPermissions();

    void requestPermissionsSuccess();

    void requestPermissionsFail();
}
