package com.galsalio.sdk.video;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The device's media scanner for every test (robolectric.properties): Robolectric's own never
 * answers, so a saved video would wait for it forever. This one answers for each file that it was
 * not added to the media store (no URI), so the app keeps the file's path.
 */
@Implements(MediaScannerConnection.class)
public class ScannedMedia extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (callback != null) for (String path : paths) callback.onScanCompleted(path, null);
    }
}
