/*
 * Binds to VideoDownloadService and exposes its download queries. Before a connection, each query
 * returns a default: false, an empty list, 0 or Status.NONE. A listener may be set before or after
 * binding. On connection it is pushed to the service and sent the current state of every
 * downloading id, so a caller that registered early still gets the state of downloads already
 * running. connectListener is fired on every connection and is not cleared.
 */
package com.galsalio.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.video.VideoDownloadState;

import java.util.ArrayList;
import java.util.List;

public class VideoDownloadServiceBridge {

    private VideoDownloadService service;
    private DownloadServiceConnection conn;
    private VideoDownloadService.VideoServiceListener listener;
    private OnServiceConnectListener connectListener;

    /**
     * A new connection object is created on each bind, and the result of bindService is returned.
     */
    public boolean bindService(Context context, OnServiceConnectListener connectListener) {

        this.connectListener = connectListener;

        conn = new DownloadServiceConnection();

        Intent i = new Intent(context, VideoDownloadService.class);
        boolean result = context.bindService(i, conn, Context.BIND_AUTO_CREATE);

        return result;
    }

    /**
     * Any exception from unbinding, such as when not bound, is swallowed. In that case conn and
     * service stay as they were, because the clearing comes after the unbind call.
     */
    public void unbindService(Context context) {
        try {
            context.unbindService(conn);
            conn = null;
            if (service != null) {
                service.removeListener(listener);
                service = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replays the state of each current download to the listener, so a listener set before binding
     * catches up.
     */
    private void serviceConnected(VideoDownloadService serv) {

        service = serv;
        service.setListener(listener);

        if (listener != null) {
            List<String> ids = getDownloadingIds();
            for (String id : ids) {
                listener.onDownloadStateChanged(id, serv.getDownloadState(id));
            }
        }

        Log.d(VideoDownloadService.class.getSimpleName(), "serviceConnected - " + connectListener);
        if (connectListener != null) {
            connectListener.onServiceConnected();
        }
    }

    public boolean isDownloading(String videoUUID) {
        return (service == null ? false : service.isDownloading(videoUUID));
    }

    public List<String> getDownloadingIds() {
        return (service == null ? new ArrayList<String>(0) : service.getDownloadingIds());
    }

    public int getDownloadPercent(String videoUUID) {
        return (service == null ? 0 : service.getDownloadPercent(videoUUID));
    }

    public VideoDownloadState.Status getDownloadState(String videoUUID) {
        return (service == null ? VideoDownloadState.Status.NONE : service.getDownloadState(videoUUID));
    }

    /**
     * The field is kept so a listener set before connection is applied in serviceConnected.
     */
    public void setListener(VideoDownloadService.VideoServiceListener listener) {
        this.listener = listener;
        if (service != null) {
            service.setListener(listener);
        }
    }

    /**
     * Only the service side is cleared, and the field is kept, so a later connection registers the
     * same listener again.
     */
    public void removeListener(VideoDownloadService.VideoServiceListener listener) {
        if (service != null) {
            service.removeListener(listener);
        }
    }

    /**
     * A disconnect from the system is ignored, so service keeps its last value until
     * unbindService.
     */
    private class DownloadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            VideoDownloadService.VideoDownloadBinder dl = (VideoDownloadService.VideoDownloadBinder) binder;
            serviceConnected(dl.getService());
        }

    }
}
