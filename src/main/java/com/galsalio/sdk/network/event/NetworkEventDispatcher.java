/*
 * Delivers network events to listeners that are held only through weak references, so registering
 * a listener does not keep it alive. Listeners are called synchronously on the dispatching thread,
 * in registration order. A listener that has been garbage-collected has its stale reference
 * dropped during a later dispatch.
 */
package com.galsalio.sdk.network.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NetworkEventDispatcher {

	private List<WeakReference<INetworkEventListener>> listeners = new ArrayList<WeakReference<INetworkEventListener>>();

	public void addListener(INetworkEventListener listener) {
		listeners.add(new WeakReference<INetworkEventListener>(listener));
	}

	public void removeListener(INetworkEventListener listener) {
		for (WeakReference<INetworkEventListener> ref : listeners) {
			// Listeners are matched by identity, not equals(). The break stops iteration right
			// after the removal, so the loop never advances over the changed list.
			if (ref.get() == listener) {
				listeners.remove(ref);
				break;
			}
		}
	}

	public void dispatchEvent(NetworkEvent event) {
		WeakReference<INetworkEventListener> toBeRemoved = null;
		// The loop runs over a copy of the list, so a listener may add or remove listeners inside
		// its callback without a ConcurrentModificationException.
		for (WeakReference<INetworkEventListener> listenerRef : new ArrayList<WeakReference<INetworkEventListener>>(listeners)) {
			INetworkEventListener listener = listenerRef.get();
			if (listener == null) {
				toBeRemoved = listenerRef;
			} else {
				listener.onNetworkEvent(event.type, event);
			}
		}
		if (toBeRemoved != null) {
			listeners.remove(toBeRemoved);
		}
	}

	public void dispatchEvent(NetworkEvent.EventType evt) {
		dispatchEvent(new NetworkEvent(evt));
	}
}
