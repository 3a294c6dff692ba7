/*
 * Declares a tracking contract: setup from a Context and a GalsalioConfiguration, screen views,
 * generic events, Localytics sessions, events, screens and purchases, activity lifecycle hooks,
 * billing transactions and Adjust events. As an interface it holds no state and enforces no call
 * order itself; any required sequence, such as initialising before sending, lies in the
 * implementing class.
 */
package com.galsalio.sdk.tracker;

import android.app.Activity;
import android.content.Context;

import com.galsalio.android.iab.Purchase;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;

public interface IGalsalioTracker {

	void initTracker(Context context, GalsalioConfiguration config);
	
	/*
	 * Screen views
	 */
	void sendView(String screenName);
	void sendView(String screenName, String videoCategory);
	
	void sendView();

	/*
	 * Events
	 */
	void sendEvent(EventInfo event);
	
	/*
	 * Localytics support
	 */
	
	void startSession(Context context);
	void resetCustomDimensions();
	void trackLocalyticsPurchase(CharBundle bundle);
	void trackLocalytics(LocalyticsEvent event);
	void trackLocalytics(LocalyticsScreen screen);
	
	
	/*
	 * Activity lifecycle
	 */
	
    void onActivityStart(Activity activity);
    void onActivityStop(Activity activity);
    void onActivityResume(Activity activity);
    void onActivityPause(Activity activity);
    
    /*
     * Billing support
     */
    void sendTransaction(CharBundle bundle, Purchase purchase);
    
    
    /**
     * Adjust Support
     */
    void trackAdjust(AdjustEvent event);
    /**
     * Overload that carries an ignoreOrderId flag; its effect is defined by the implementing
     * class.
     */
    void trackAdjust(AdjustEvent event, boolean ignoreOrderId);
    
    /**
     * Query and setter for an app-launch flag; the setter takes no argument, so this interface
     * offers no way to clear the flag again.
     */
    boolean hasTrackedAppLaunch();
    void setHasTrackedAppLaunch();
}
