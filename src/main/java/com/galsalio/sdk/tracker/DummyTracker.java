/*
 * Implements the tracker interface by writing most calls to the debug log, while Localytics events
 * and screens are both logged and passed to the Localytics SDK. Adjust events, views, generic
 * events and transactions are only logged, and the lifecycle and custom-dimension methods do
 * nothing. The only state is the app-launch flag.
 */
package com.galsalio.sdk.tracker;

import android.app.Activity;
import android.content.Context;

import com.galsalio.android.iab.Purchase;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.localytics.android.Localytics;

import java.util.Locale;

/**
 * The app's tracker: Localytics events and screens go to Localytics, everything else (views,
 * Adjust events, transactions, activity lifecycle) is only logged.
 */
public class DummyTracker implements IGalsalioTracker {

	private static final String TAG = DefaultLogger.makeLogTag(DummyTracker.class);

	/**
	 * Per instance and one-way: setHasTrackedAppLaunch sets it and nothing here clears it, so it
	 * lasts as long as this tracker.
	 */
	private boolean hasTrackedAppLaunch = false;

	@Override
	public void initTracker(Context context, GalsalioConfiguration config) {
		DefaultLogger.d(TAG, "initTracker");
	}

	@Override
	public void sendView(String screenName) {
		DefaultLogger.d(TAG, "view " + screenName);
	}

	@Override
	public void sendView(String screenName, String videoCategory) {
		DefaultLogger.d(TAG, "view " + screenName + " / " + videoCategory);
	}

	@Override
	public void sendView() {
	}

	@Override
	public void sendEvent(EventInfo event) {
		DefaultLogger.d(TAG, "event " + event);
	}

	@Override
	public void startSession(Context context) {
		DefaultLogger.d(TAG, "startSession");
	}

	@Override
	public void resetCustomDimensions() {
	}

	@Override
	public void trackLocalyticsPurchase(CharBundle bundle) {
		// Always reports the package-details source; Locale.US keeps the lowercasing independent
		// of the device locale, which under Turkish, for example, would change the letter i.
		trackLocalytics(LocalyticsEvent.PURCHASE(bundle, LocalyticsEvent.PURCHASE_SOURCE.PACKAGE_DETAILS.name().toLowerCase(Locale.US)));
	}

	@Override
	public void trackLocalytics(LocalyticsEvent event) {
		DefaultLogger.d(TAG, "localytics event " + event.getEventType() + " " + event.eventParams);
		// The lowercased enum name of the event type becomes the Localytics event name, so a
		// constant named SOME_EVENT is sent as some_event.
		Localytics.tagEvent(event.getEventType().name().toLowerCase(Locale.US), event.eventParams);
	}

	@Override
	public void trackLocalytics(LocalyticsScreen screen) {
		DefaultLogger.d(TAG, "localytics screen " + screen.getScreenType());
		// Screens follow the same naming rule as events: the lowercased enum name of the screen
		// type.
		Localytics.tagScreen(screen.getScreenType().name().toLowerCase(Locale.US));
	}

	@Override
	public void onActivityStart(Activity activity) {
	}

	@Override
	public void onActivityStop(Activity activity) {
	}

	@Override
	public void onActivityResume(Activity activity) {
	}

	@Override
	public void onActivityPause(Activity activity) {
	}

	@Override
	public void sendTransaction(CharBundle bundle, Purchase purchase) {
		DefaultLogger.d(TAG, "transaction " + bundle + " " + purchase);
	}

	@Override
	public void trackAdjust(AdjustEvent event) {
		DefaultLogger.d(TAG, "adjust " + event);
	}

	@Override
	public void trackAdjust(AdjustEvent event, boolean ignoreOrderId) {
		// The flag is ignored, so both overloads log the same line.
		trackAdjust(event);
	}

	@Override
	public boolean hasTrackedAppLaunch() {
		return hasTrackedAppLaunch;
	}

	@Override
	public void setHasTrackedAppLaunch() {
		hasTrackedAppLaunch = true;
	}
}
