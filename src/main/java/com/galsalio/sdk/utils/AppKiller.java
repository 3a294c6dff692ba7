/*
 * Schedules termination of the current process 500 ms after kill(), after logging and clearing the
 * shared GalsalioContext instance. showMercy() cancels a kill that is still pending. The handler
 * field also works as the "kill pending" flag, so repeated kill() calls neither reschedule nor
 * extend the delay.
 */
package com.galsalio.sdk.utils;

import android.os.Handler;
import android.os.Process;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;

public class AppKiller {
	private Handler handler;

	private AppKiller(){
	}

	private static AppKiller instance;

	public static AppKiller getInstance() {
		if ( instance == null)
			instance = new AppKiller();
		return instance;
	}

	private Runnable killer = new Runnable(){
		public void run()
		{
			Log.i("Galsalio.AppKiller", "*************** Galsalio Process Killed ***************");

			GalsalioContext.clearInstance();
			Process.killProcess(Process.myPid());
			AppKiller.this.handler = null;
		}
	};

	public void kill() {
		Log.d("Galsalio.AppKiller", "kill");
		if (handler == null){
			// new Handler() binds to the calling thread's Looper, so kill() must be called on a
			// thread that has one.
			handler = new Handler();
			handler.postDelayed(killer , 500);
		}
	}

	public void showMercy() {
		Log.d("Galsalio.AppKiller", "showMercy");
		if (handler != null)
			handler.removeCallbacks(killer);
		
		handler = null;
	}

	public boolean isKilling(){
		return handler != null;
	}
}
