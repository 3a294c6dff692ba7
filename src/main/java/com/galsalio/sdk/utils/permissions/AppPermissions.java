/*
 * Holds the permission names and request codes that the permission events and
 * PermissionsController use. It also offers helpers that ask the context which permissions it
 * currently holds.
 */
package com.galsalio.sdk.utils.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AppPermissions {

    /**
     * On API 16 and above this is the single read-external-storage permission; below that it falls
     * back to the storage permission group name.
     */
    public static final String READ_STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
            Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission_group.STORAGE;
    public static final String MICROPHONE = Manifest.permission.RECORD_AUDIO;
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The codes 251 to 255 are all distinct, so a result handler can tell from the request code
     * which request came back.
     */
    public static final int READ_STORAGE_REQUEST_CODE = 252;
    public static final int WRITE_STORAGE_REQUEST_CODE = 253;
    public static final int CAMERA_REQUEST_CODE = 254;
    public static final int MICROPHONE_REQUEST_CODE = 255;
    public static final int MULTI_PERM_REQUEST_CODE = 251;

    /**
     * Keeps, in input order, each entry whose check returns PERMISSION_DENIED; duplicates stay
     * duplicated and an empty input gives an empty array.
     */
    public static String[] getDeniedPermissions(final Context context, final String[] allPermissions) {
        List<String> deniedRequests = new ArrayList<>();

        for (int i = 0; i < allPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, allPermissions[i]) == PackageManager.PERMISSION_DENIED) {
                deniedRequests.add(allPermissions[i]);
            }
        }
        return deniedRequests.toArray(new String[deniedRequests.size()]);
    }

    /**
     * True only when the check returns PERMISSION_GRANTED for the one permission named.
     */
    public static boolean hasPermissions(final Context context, final String typeOfPermission) {
        return ContextCompat.checkSelfPermission(context, typeOfPermission) == PackageManager.PERMISSION_GRANTED;
    }
}
