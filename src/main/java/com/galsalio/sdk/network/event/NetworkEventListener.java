/*
 * Receives a network event together with its event type.
 */
package com.galsalio.sdk.network.event;

public interface NetworkEventListener extends INetworkEventListener {
	public void onNetworkEvent(NetworkEvent.EventType eventName, NetworkEvent networkEvent);
}
