package com.galsalio.sdk.utils;

import android.app.Activity;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * A utility class for marking the app as "timed out" and notifying
 * listeners. When an Activity starts, and the app is marked as timed
 * out, listeners are notified so they can perform any necessary cleanup.
 */
public class AppTimeoutUtil implements TimerUtil.TimerCallback {

	//////////////////////////////////////////////////////////////////////
	// Inner Classes and Callbacks
	//////////////////////////////////////////////////////////////////////

	public interface AppStartStopListener {
        void onAppStarted(Activity act, boolean isRestart);
        void onAppStopped();
	}

	//////////////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////////////
	protected static final String tag = "AppTimeoutUtil";

	//////////////////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////////////////
	private TimerUtil timer;
	private boolean timedOut = false;
	private long inactivityTime;
	private int activityCount = 0;
	private boolean firstStart = true;
    private long lastActivityTime;

	private AppStartStopListener callback;

	/**
	 * The listener is notified only when an Activity starts after the app was marked as timed out
	 * while no Activity was running.
	 */
	public AppTimeoutUtil(long inactivityTimeMillis) {
		this.inactivityTime = inactivityTimeMillis;
		timer = new TimerUtil(this.inactivityTime, 1);
	}

    /**
     * Returns true if the app has timed out
     */
	public boolean isTimedOut() {
		// This catches a timeout even if the timer callback never ran. It applies only while no
		// Activity is started and the inactivity period since the last stop has passed.
		if (activityCount == 0 && !timedOut && System.currentTimeMillis() > lastActivityTime + inactivityTime) {
			timedOut = true;
		}
		return timedOut;
	}

	/**
	 * Call when an Activity starts to determine if the app has timed out.
	 * If so, notifies listeners so they can perform any necessary cleanup.
	 */
	public void activityStart(Activity act) {
		if (timer != null) {
			timer.stopTimer();
		}

		boolean timeout = false;
		// Only a start from zero open Activities can count as a return from a timeout. A start
		// while another Activity is running never reports one.
		if (activityCount == 0 && timedOut) {
			timeout = true;
		}

        activityCount++;
		// The flag is cleared before the listener runs, so the next Activity start does not report
		// the same timeout again.
		timedOut = false;
		DefaultLogger.d(tag,"activityStart - count="+activityCount+" timedOut="+timedOut);

		if (callback != null && timeout) {
			DefaultLogger.d(tag,"activityStart - firstStart="+firstStart);
			// isRestart is false only for the very first start of this instance.
			callback.onAppStarted(act, firstStart?false:true);
		}
		// This is cleared on every start, even when no listener was notified.
		firstStart = false;
	}

	/**
	 * Call when an Activity stops. If this is the last Activity in the app,
	 * then kicks off a timer for determining if the app is timed out.
	 */
	public void activityStop() {
		activityCount--;
		DefaultLogger.d(tag,"activityStop - count="+activityCount);

        // The timer and timestamp are set only when the last open Activity stops.
        if (activityCount == 0) {
            lastActivityTime = System.currentTimeMillis();
            timer.startTimer(this);
        }
	}

	/**
	 * Called when the timer times out. Marks the app as timed out
	 * if there are no open Activities.
	 */
	@Override
	public void onTimer(int iterationsLeft, boolean lastTime) {
		// This check skips marking a timeout if an Activity started again before the timer fired.
		if (activityCount <= 0) {
			timedOut = true;
			DefaultLogger.d(tag,"activity timed out");
			if (callback != null) {
                callback.onAppStopped();
			}
		}
	}

	/**
     * Sets the callback to be notified of when the app has started or stopped.
     */
    public void addCallback(AppStartStopListener callback) {
       // Only one listener is kept. A second call replaces the first.
       this.callback = callback;
    }
}
