package com.facebook.messenger;

/** Stand-in for the Messenger SDK's MessengerThreadParams: how Messenger opened the app. */
public class MessengerThreadParams {

    public enum Origin { REPLY_FLOW, COMPOSE_FLOW, UNKNOWN }

    public final Origin origin;
    public final String metadata;

    public MessengerThreadParams(Origin origin, String metadata) {
        this.origin = origin;
        this.metadata = metadata;
    }
}
