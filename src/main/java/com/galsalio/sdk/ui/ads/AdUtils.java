/*
 * Lazily created singleton that wraps a Google Mobile Ads interstitial and a rewarded video, with
 * AdColony, AdMob and AppLovin mediation extras, and reports to a single IAdListener. init must
 * run first: it builds both ad objects, picks AdColony stage or production settings by package
 * name, registers this object as listener for both, and starts loading the interstitial. After
 * that the SDK callbacks drive the state: loaded callbacks report availability, opened callbacks
 * set mIsAdShown and stamp mAdStartTime, and closed callbacks report the outcome and call
 * requestAd to preload the next ad. storyId is stored by resetAds and read back by
 * InterstitialAdActivity for its result.
 */
package com.galsalio.sdk.ui.ads;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.ApplovinAdapter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;

public class AdUtils extends AdListener implements RewardedVideoAdListener {

    private static final String TAG = DefaultLogger.makeLogTag(AdUtils.class);

    public static final String ADCOLONY_API_KEY = "YOUR_ADCOLONY_API_KEY";
    public static final String ADNETWORK_NAME = "AdMob";
    public static final String ADCOLONY_APP_ID = "YOUR_ADCOLONY_APP_ID";

    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedAd;
    private String mRewardedAdUnitId;
    public static final String STAGE_ZONE_ID = "YOUR_ADCOLONY_STAGE_ZONE_ID";
    public static final String PRODUCTION_ZONE_ID = "YOUR_ADCOLONY_PRODUCTION_ZONE_ID";
    public static final String V4VC_PRODUCTION_ZONE_ID = "YOUR_ADCOLONY_V4VC_PRODUCTION_ZONE_ID";

    private boolean mIsAdShown;

    private IAdListener mListener;
    private static AdUtils mAdColonyUtils = null;
    private long mAdStartTime;
    public int storyId;
    private boolean mIsRewarded;

    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    private AdUtils() {
        //no-op
    }

    public interface IAdListener {
        void onAdAvailable(boolean available);
        void onAdAttemptFinished(boolean isAdFinished, long timeSpentInMillis);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static AdUtils getInstance() {
        if (mAdColonyUtils == null) {
            synchronized (AdUtils.class) {
                if (mAdColonyUtils == null) {
                    mAdColonyUtils = new AdUtils();
                }
            }
        }
        return mAdColonyUtils;
    }

    /**
     * After this, getInstance builds a fresh object with no ad objects or listener, so init has to
     * run again before requestAd can load anything.
     */
    public static void clearInstance() {
        mAdColonyUtils = null;
    }

    public void init(Activity activity) {

        // initialize the reward video
        mRewardedAdUnitId = activity.getString(R.string.admob_rewarded_interstitial_ad_unit_id);
        MobileAds.initialize(activity, ADMOB_APP_ID);
        mInterstitialAd = new InterstitialAd(activity.getApplicationContext());
        mRewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
        // Debug is decided by an exact package name match: only that package gets the stage
        // AdColony zone and the test interstitial unit, and every other package uses production.
        boolean isDebug = activity.getApplicationInfo().packageName.equals("com.galsalio.test.zoobecam");
        if(isDebug) {
            //configure adcolony
            AdColony.configure(activity, "version:2.1,store:google", ADCOLONY_APP_ID, STAGE_ZONE_ID);
            // Sets the zone on the static builder whose bundle requestNewInterstitial attaches as
            // AdColony extras.
            AdColonyBundleBuilder.setZoneId(STAGE_ZONE_ID);
            mInterstitialAd.setAdUnitId(activity.getString(R.string.admob_test_interstitial_ad_unit_id));
        }else{
            //configure adcolony
            AdColony.configure(activity, "version:2.1,store:google", ADCOLONY_APP_ID, PRODUCTION_ZONE_ID);
            AdColonyBundleBuilder.setZoneId(PRODUCTION_ZONE_ID);
            mInterstitialAd.setAdUnitId(activity.getString(R.string.admob_interstitial_ad_unit_id));
        }
        // Both ad types report to this one object, so mIsAdShown and mAdStartTime hold whatever
        // the most recently opened ad of either type set.
        mRewardedAd.setRewardedVideoAdListener(this);
        mInterstitialAd.setAdListener(this);

        // Availability arrives later through onAdLoaded or onAdFailedToLoad, not from this call.
        requestAd();
    }


    private void requestNewRewardedVideo()
    {
        // The same bundle, with _noRefresh set to true, is attached as extras for all three
        // mediation adapters.
        Bundle adExtras = new Bundle();
        adExtras.putBoolean( "_noRefresh", true );
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle( AdColonyAdapter.class, adExtras )
                .addNetworkExtrasBundle( AdMobAdapter.class, adExtras )
                .addNetworkExtrasBundle( ApplovinAdapter.class, adExtras )
                .build();
        mRewardedAd.loadAd(mRewardedAdUnitId, request);
    }

    public void deinit() {
    }

    public void requestAd() {
        // Loads a new interstitial when the current one was already shown, is missing, or is not
        // loaded yet; otherwise an unshown loaded ad exists and the listener is told at once. For
        // example, after onAdOpened sets mIsAdShown, a call here loads again even if isLoaded is
        // still true.
        if (mIsAdShown || mInterstitialAd == null || !mInterstitialAd.isLoaded()) {
            requestNewInterstitial();
        } else {
            if (mListener != null) {
                mListener.onAdAvailable(true);
            }
        }
    }

    private void requestNewInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdColonyAdapter.class,
                AdColonyBundleBuilder.build()).build();
        // Before init the interstitial is null, so the request is dropped and no listener callback
        // ever follows.
        if(mInterstitialAd!= null) {
            mInterstitialAd.loadAd(adRequest);
        }
    }
    /**
     * Called when an ad is loaded.
     */
    @Override
    public void onAdLoaded() {
        DefaultLogger.d(TAG, "onAdLoaded");
        // Clearing the flag lets requestAd report this ad as available instead of loading another
        // one.
        mIsAdShown = false;

        if (mListener != null) {
            mListener.onAdAvailable(true);
        }

    }

    /**
     * Called when an ad request failed.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        DefaultLogger.d(TAG, "onAdFailedToLoad");
        if (mListener != null) {
            // errorCode is only passed in; the listener learns just that no ad is ready and
            // decides whether to retry.
            mListener.onAdAvailable(false);
        }
    }

    /**
     * Called when an ad opens an overlay that
     * covers the screen.
     */
    @Override
    public void onAdOpened() {
        DefaultLogger.d(TAG, "onAdOpened");
        mIsAdShown = true;
        mAdStartTime = System.currentTimeMillis(); //set the time when the ad started.

    }

    /**
     * Called when the user is about to return
     * to the app after tapping on an ad.
     */
    @Override
    public void onAdClosed() {
        DefaultLogger.d(TAG, "onAdClosed");
        // mAdStartTime was set by onAdOpened, or by onRewardedVideoAdOpened if a rewarded video
        // opened later.
        long timeSpent = System.currentTimeMillis() - mAdStartTime;
        if (mListener != null) {

            boolean isAdFinished = true;

            long numSecs  = timeSpent/(1000);
            // Closing before 10 seconds counts as unfinished: 9500 ms gives false and 12000 ms
            // gives true; numSecs only feeds the log.
            if(timeSpent < 1000*10) {
                isAdFinished = false;
                DefaultLogger.d(TAG, "number of seconds user watched video " + numSecs);
            }
            mListener.onAdAttemptFinished(isAdFinished, timeSpent);
        }
        // Preloads the next interstitial after the listener has handled the result, whether or not
        // a listener was set.
        requestAd();
    }

    public void setListener(IAdListener listener) {
        mListener = listener;
    }

    public void resetAds(int storyId) {
        this.storyId = storyId;
    }

    /**
     * Skipped silently, with no callback, when the ad is missing or not loaded, so callers should
     * wait for onAdAvailable(true).
     */
    public void showAd() {
        if (mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Called when an ad leaves the application (e.g., to go to the browser).
     */
    @Override
    public void onAdLeftApplication() {
        DefaultLogger.d(TAG, "onAdLeftApplication");
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        DefaultLogger.d(TAG, "onRewarded");
        // Read in onRewardedVideoAdClosed to decide whether to report a finished attempt;
        // onRewardedVideoAdOpened resets it for each showing.
        mIsRewarded = true;

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        DefaultLogger.d(TAG, "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        DefaultLogger.d(TAG, "onRewardedVideoAdClosed");
        // Without a reward, closing sends no onAdAttemptFinished at all, only a new requestAd;
        // with one, the attempt is always reported as finished.
        if(mIsRewarded) {
            boolean isAdFinished = true;
            long timeSpent = System.currentTimeMillis() - mAdStartTime;
            if (mListener != null) {
                mListener.onAdAttemptFinished(isAdFinished, timeSpent);
            }
        }
        requestAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        DefaultLogger.d(TAG, "onRewardedVideoAdFailedToLoad errorCode-->" + errorCode);
        if (mListener != null) {
            mListener.onAdAvailable(false);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        DefaultLogger.d(TAG, "onRewardedVideoAdLoaded");
        mIsAdShown = false;
        if(mListener!= null){
            mListener.onAdAvailable(true);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        DefaultLogger.d(TAG, "onRewardedVideoAdOpened");
        // Logs the ad start with the AdMob network name and the rewarded unit id read in init.
        GalsalioContext.getInstance().getTracker().trackLocalytics( LocalyticsEvent.AD_INITIATED(
                ADNETWORK_NAME,mRewardedAdUnitId) );
        mIsAdShown = true;
        // Reset here so a reward from an earlier viewing cannot mark this one as finished.
        mIsRewarded = false;
        mAdStartTime = System.currentTimeMillis(); //set the time when the ad started.
    }

    @Override
    public void onRewardedVideoStarted() {
        DefaultLogger.d(TAG, "onRewardedVideoStarted");
    }
}
