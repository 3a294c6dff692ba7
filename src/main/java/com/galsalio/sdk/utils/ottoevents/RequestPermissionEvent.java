package com.galsalio.sdk.utils.ottoevents;

import com.galsalio.sdk.utils.permissions.AppPermissions;

/**
 * Generic Permission Request event useful for keeping Permission Request code decoupled from Fragment/Activity usage
 * Essentially, its used for when any activity/fragment needs to ask for any permission,
 * to prevent having to duplicate ActivityCompat.requestPermissions functionality
 * in every single Activity/Fragment that needs it.
 */
public class RequestPermissionEvent {

    public Type type;
    public String source;

    public RequestPermissionEvent(Type type, String source) {
        this.type = type;
        this.source = source;
    }

    /**
     * Each constant pairs a permission name with its own AppPermissions request code, e.g. CAMERA
     * uses 254.
     */
    public enum Type {
        CAMERA(AppPermissions.CAMERA, AppPermissions.CAMERA_REQUEST_CODE),
        MICROPHONE(AppPermissions.MICROPHONE, AppPermissions.MICROPHONE_REQUEST_CODE),
        WRITE_STORAGE(AppPermissions.WRITE_STORAGE, AppPermissions.WRITE_STORAGE_REQUEST_CODE),
        READ_STORAGE(AppPermissions.READ_STORAGE, AppPermissions.READ_STORAGE_REQUEST_CODE);

        final String typeName;
        final int requestCode;

        Type(final String permissionName, final int permissionRequestCode){
            typeName = permissionName;
            requestCode = permissionRequestCode;
        }
    }

    /**
     * Both getters throw NullPointerException if the event was built with a null type.
     */
    public String getTypeName() {
        return type.typeName;
    }

    public int getRequestCode() {
        return type.requestCode;
    }

    public String getSourceActivity() {
        return source;
    }
}
