/*
 * Contract for starting, finishing and cancelling a tagged background job.
 */
package com.galsalio.sdk.content;

import android.content.Context;

public interface IJobManager {

    public void finishJob();

    public void startJob(Context context, String tag, boolean releaseLockOnComplete);

    public void cancelJob();
}
