/*
 * Turns each connectivity broadcast matched by getIntentFilter into one listener call, chosen from
 * the active network at the moment of delivery.
 */
package com.galsalio.sdk.network.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener when the device loses and regains its network connection.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	public interface ConnectivityListener {
		void onInternetLost();

		void onInternetRecovered();
	}

	private ConnectivityListener listener;

	public ConnectivityReceiver(ConnectivityListener listener) {
		this.listener = listener;
	}

	public static IntentFilter getIntentFilter() {
		return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	public void setListener(ConnectivityListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a listener the broadcast is ignored.
		if (listener == null) return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Every broadcast produces a call, so the listener can hear the same state several times
		// in a row, e.g. while switching from Wi-Fi to mobile data.
		if (info != null && info.isConnected()) {
			listener.onInternetRecovered();
		} else {
			listener.onInternetLost();
		}
	}
}
