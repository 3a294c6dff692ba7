package com.galsalio.sdk.network.util;

import android.os.Handler;

/**
 * simple timer handler with cancel option
 *
 */
public class DelayedCall extends Handler {
	
	private int delayMillis;
	private Runnable runnable;

	public DelayedCall(Runnable runnable, int delayMillis){
		this.runnable = runnable;
		this.delayMillis = delayMillis;
	}
	
	/**
	 * Cancels a pending run and posts the runnable provided in the constructor after the delay
	 */
	public void startTimer(){
		// Removing the pending run first means repeated calls restart the delay rather than
		// queueing several runs.
		cancel();
		postDelayed(runnable, delayMillis);
	}

	public void cancel() {
		removeCallbacks(runnable);
	}
}
