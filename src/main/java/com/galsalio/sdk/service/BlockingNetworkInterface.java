/*
 * Turns the shop requests of a NetworkServiceInterface into blocking calls. Each getter sends its
 * request while holding the monitor of its own Blocker, then waits. onNetworkEvent stores the
 * reply or the error in that Blocker, wakes the waiting caller, and passes the event on to an
 * optional listener. Version requests and shop requests use separate Blockers, so one of each can
 * wait at the same time, while two callers of the same getter take turns on one monitor.
 */
package com.galsalio.sdk.service;

import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.errors.GalsalioException;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.event.NetworkEventListener;

public class BlockingNetworkInterface implements NetworkEventListener {

	
	/**
	 * Holds one pending reply. sleep must be called with this object's monitor held, as both
	 * getters do, because it calls wait directly.
	 */
	private static class Blocker<T> {

		private volatile boolean sleeping = false;
		private T result;
		private ErrorMessage error;

		public void sleep() {
			// The error is cleared before waiting, so isError reflects only a failure that arrives
			// during this wait.
			error=null;
			sleeping = true;
			// Loops until wake clears the flag, so a spurious wakeup or a swallowed interrupt goes
			// back to waiting.
			while (sleeping) { 
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}

		// notify() needs the monitor held by the waiting caller
		public synchronized void wake() {
			sleeping = false;
			notify();
		}

		public void setResult(T res) {
			result = res;
			wake();
		}
		public synchronized void setError(ErrorMessage e) {

			// An error is kept only while a caller waits, so an ON_ERROR that arrives when nobody
			// is waiting on this Blocker is dropped.
			if (sleeping)
			{
				error = e;
				wake();
			}
		}

		public T getResult() {
			return result;
		}
		public ErrorMessage getError() {
			return error;
		}
		public boolean isError() {

			if (error!=null)
				return true;
			else return false;
		}
		

	}

	private Blocker<Integer> shopVersionBlocker = new Blocker<Integer>();
	private Blocker<String> shopBlocker = new Blocker<String>();

	private NetworkEventListener listener;
	private NetworkServiceInterface network;

	public BlockingNetworkInterface(NetworkServiceInterface n) {
		network = n;
	}
	
	

	public int getShopVersion() throws GalsalioException {
		// The request is sent under the monitor. Because wake is synchronized, a reply cannot
		// notify before sleep reaches wait and releases the monitor.
		synchronized (shopVersionBlocker) {
			network.getShopDataVersion();
			shopVersionBlocker.sleep();
		}
		if (shopVersionBlocker.isError())
			throw new GalsalioException(shopVersionBlocker.getError());
		else
		return shopVersionBlocker.getResult();
	}
	
	public String getShop() throws GalsalioException {
		synchronized (shopBlocker) {
			network.getShopData();
			shopBlocker.sleep();
		}
		if (shopBlocker.isError())
			throw new GalsalioException(shopBlocker.getError());
		else
		return shopBlocker.getResult();
	}

	@Override
	public void onNetworkEvent(NetworkEvent.EventType eventType, NetworkEvent data) {

		if (eventType == NetworkEvent.EventType.ON_SHOP_VERSION_RECIEVED) {
			shopVersionBlocker.setResult(data.shopVersion);
			shopVersionBlocker.wake();
		}
		if (eventType == NetworkEvent.EventType.ON_SHOP_DATA_RECIEVED) {
			shopBlocker.setResult(data.shopData);
			shopBlocker.wake();
		}
		if (eventType == NetworkEvent.EventType.ON_ERROR) {
			// One error goes to both Blockers; only the one with a sleeping caller records it and
			// throws.
			ErrorMessage err = new ErrorMessage(data.error);
			shopBlocker.setError(err);
			shopVersionBlocker.setError(err);
		}

		if (listener != null)
			listener.onNetworkEvent(eventType, data);
	}

}
