package com.galsalio.sdk.network;

import android.os.Looper;

import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: records the network events a listener gets and waits for one, running the main
 * looper (where the network layer delivers its events) and an optional host step meanwhile.
 */
public class EventRecorder implements INetworkEventListener {

    public final List<NetworkEvent> events = new ArrayList<>();
    private final Runnable hostStep;

    public EventRecorder(Runnable hostStep) {
        this.hostStep = hostStep;
    }

    @Override
    public void onNetworkEvent(NetworkEvent.EventType type, NetworkEvent event) {
        events.add(event);
    }

    /** Waits for the next event of the given type that was not taken yet, and takes it. */
    public NetworkEvent await(NetworkEvent.EventType type, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (hostStep != null) hostStep.run();
            shadowOf(Looper.getMainLooper()).idle();
            for (NetworkEvent e : events) {
                if (e.type == type) {
                    events.remove(e);
                    return e;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no " + type + " within " + seconds + " s; got " + types());
        return null;
    }

    /** Runs the main looper for the given time and tells whether an event of the type came. */
    public boolean arrives(NetworkEvent.EventType type, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (NetworkEvent e : events) if (e.type == type) return true;
        return false;
    }

    private List<NetworkEvent.EventType> types() {
        List<NetworkEvent.EventType> t = new ArrayList<>();
        for (NetworkEvent e : events) t.add(e.type);
        return t;
    }
}
