package com.localytics.android;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK: it sends nothing anywhere and only records what the
 * app gives it (events, screens, the push registration id and the intents passed on), so the app
 * runs without the SDK.
 */
public class Localytics {

    private static String pushRegistrationId;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Map<String, String>> eventAttributes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<String> screens = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Intent> intents = Collections.synchronizedList(new ArrayList<Intent>());

    public static void setPushRegistrationId(String id) {
        pushRegistrationId = id;
    }

    public static String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        intents.add(intent);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        events.add(event);
        eventAttributes.add(attributes == null ? new HashMap<String, String>() : new HashMap<String, String>(attributes));
    }

    public static void tagScreen(String screen) {
        screens.add(screen);
    }

    public static List<String> getEvents() { return events; }
    public static List<Map<String, String>> getEventAttributes() { return eventAttributes; }
    public static List<String> getScreens() { return screens; }
    public static List<Intent> getIntents() { return intents; }
}
