package com.galsalio.sdk.utils.ottoevents;

/**
 * Generic Permission Request event useful for keeping Permission Request code decoupled from Fragment/Activity usage
 * Essentially, its used for when any activity/fragment needs to ask for several permissions,
 * to prevent having to duplicate ActivityCompat.requestPermissions functionality
 * in every single Activity/Fragment that needs it.
 */
public class RequestMultiPermissionEvent {
    public String source;
    public String[] permissionList;

    /**
     * The array is stored, not copied, so later changes by the caller show through
     * getPermissions().
     */
    public RequestMultiPermissionEvent(String[] permissions, String source) {
        this.permissionList = permissions;
        this.source = source;
    }

    /**
     * Same code for every instance, whatever permissions are listed.
     */
    public int getRequestCode() {
        return com.galsalio.sdk.utils.permissions.AppPermissions.MULTI_PERM_REQUEST_CODE;
    }

    public String[] getPermissions() {
        return permissionList;
    }

    public String getSourceActivity() {
        return source;
    }
}
