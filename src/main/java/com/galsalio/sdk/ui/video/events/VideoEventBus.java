/*
 * Lazily creates one Otto Bus and returns it to every caller of get().
 */
package com.galsalio.sdk.ui.video.events;

import com.squareup.otto.Bus;

public class VideoEventBus {
    private static Bus bus;

    public static Bus get(){
        if(bus == null)
            bus = new Bus();

        return bus;
    }
}
