package com.galsalio.sdk.utils;

import android.os.Handler;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Timer util class that can execute a call back every interval
 * for the count of n number of times. It cancels the timer itself 
 * once the count reaches its limit.
 * while initializing a new instance of the timer the interval and the count needs to be 
 * passed in the constructors.
 * We are using a Handler with a runnable as this is light weight but can be exchanged
 *  for any other timer too.
 */

public class TimerUtil extends Handler{
	private static final String TAG = DefaultLogger.makeLogTag(TimerUtil.class);
	private TimerCallback callback;
	private int count;

	private final Runnable runner = new Runnable() {

		@Override
		public void run() {
			count++;
			// With repeatCount 0 or less no call is ever the last, so the timer runs until
			// stopTimer.
			final boolean isLastTime = repeatCount > 0 && count == repeatCount;

			if (callback!=null) {
				callback.onTimer(count, isLastTime);
			}

			if (isLastTime) {
				callback = null;
			}

			else {
				// Each tick is posted after the callback returns, so the spacing is interval plus
				// callback time.
				TimerUtil.this.postDelayed(this, interval);
				
			}
		}
	};
	private long interval;
	private int repeatCount;
	
	/**
	 * Constructor
	 * @param interval
	 *            - How often the timer is called in ms
	 * @param repeatCount
	 *            - No of times call..set to 0 for infinite
	 */
	public TimerUtil(long interval, int repeatCount) {
		// The implicit Handler constructor binds to the constructing thread's Looper, so callbacks
		// run on that thread.
		this.interval = interval;
		this.repeatCount = repeatCount;
	}

	/**
	 * Start the timer
	 * 
	 * @param callback
	 */
	public void startTimer(TimerCallback callback) {
		this.callback = callback;
		count = 0 ;
		// The first callback comes one interval after start, with count 1.
		this.postDelayed(runner, interval);
	}

	public void stopTimer() {
		try {
			removeCallbacks(runner);
		} catch (Exception e) {
			DefaultLogger.e(TAG,e);
		}
		callback = null;
	}
	
	public interface TimerCallback {
		public void onTimer(int count ,boolean isLastTime);
	}
}
