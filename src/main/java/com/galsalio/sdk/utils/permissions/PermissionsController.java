/*
 * Turns permission request events posted on an Otto bus into system permission prompts for the
 * held Activity. Its @Subscribe methods run only while the instance is registered on a bus. Single
 * requests are skipped when already granted, or when the event is a READ_STORAGE request from the
 * chat user screen. Multi requests always prompt for their whole list.
 */
package com.galsalio.sdk.utils.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.utils.ottoevents.RequestMultiPermissionEvent;
import com.galsalio.sdk.utils.ottoevents.RequestPermissionEvent;

public class PermissionsController {

    /**
     * The system delivers the prompt results to this Activity, keyed by the request code passed
     * with each request.
     */
    private Activity mActivity;

    public PermissionsController(Activity activity) {
        mActivity = activity;
    }

    /**
     * Otto picks between the two same-named handlers by the posted event's class.
     */
    @Subscribe
    public void onPermissionRequestEvent(RequestPermissionEvent event) {
        requestIfNecessary(event);
    }

    @Subscribe
    public void onPermissionRequestEvent(RequestMultiPermissionEvent event) {
        requestIfNecessary(event);
    }

    private void requestIfNecessary(final RequestPermissionEvent event) {

        // Read storage requests coming from the chat user screen are not prompted for
        if (event.source != null
                && event.source.equals("com.galsalio.sdk.ui.chat.views.ChatUserActivity")
                && event.type == RequestPermissionEvent.Type.READ_STORAGE) {
            return;
        }

        // Only the permission named by the event's type is checked; if it is missing, that type's
        // request code is sent, for example 254 for CAMERA.
        boolean isGranted = ContextCompat.checkSelfPermission(mActivity, event.getTypeName())
                == PackageManager.PERMISSION_GRANTED;

        // If permission hasn't been granted yet, ask its attention
        if(!isGranted) {
            ActivityCompat.requestPermissions(mActivity
                    , new String[] {event.getTypeName()}
                    , event.getRequestCode());
        }
    }

    /**
     * No grant check is made here, so permissions that are already granted are asked for again
     * along with the rest.
     */
    private void requestIfNecessary(final RequestMultiPermissionEvent event) {
        ActivityCompat.requestPermissions(mActivity, event.getPermissions(), AppPermissions.MULTI_PERM_REQUEST_CODE);
    }
}
