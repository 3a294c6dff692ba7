package com.galsalio.sdk.network.event;

/**
 * NetworkEventDispatcher holds listeners only weakly, so keep a strong reference elsewhere.
 */
public interface INetworkEventListener {
	
	/**
	 * 
	 * @param type - type of the event
	 * @param event - event data. Apropriate fields should be not null. 
	 */
	public void onNetworkEvent(NetworkEvent.EventType type, NetworkEvent event);
}
