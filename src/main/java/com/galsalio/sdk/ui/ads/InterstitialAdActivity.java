/*
 * Screen that shows a spinner while the shared AdUtils loads an interstitial, shows the ad once it
 * is available, and finishes with a result carrying current_story_id. It becomes the AdUtils
 * listener in onCreate, asks for an ad in onResume, and retries failed loads up to a limit. A
 * finished viewing records unlock time for the story through TasksDatabaseHelper and returns
 * RESULT_OK, while a short viewing or repeated failure returns RESULT_CANCELED with a toast.
 */
package com.galsalio.sdk.ui.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.TimeUtils;

public class InterstitialAdActivity extends BaseActivity  implements AdUtils.IAdListener {

	private AdUtils mAdColonyUtils;
	private ProgressBar progress;
	public static final String TAG = DefaultLogger.makeLogTag(InterstitialAdActivity.class);
	private int mAdReqFailCount;

	public InterstitialAdActivity() {
		// Only takes the singleton; if init has not run on it, requestAd loads nothing and no
		// callback ever arrives.
		mAdColonyUtils = AdUtils.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interstitial_ad_lyt);
		progress = (ProgressBar) findViewById(R.id.progress);
		// Reset on each creation so the retry limit counts from zero for this screen.
		mAdReqFailCount = 0;
		mAdColonyUtils.setListener(this);
		DefaultLogger.d(TAG, "request Ad");

	}

	@Override
	public void onAdAvailable(final boolean available) {
		// Posted to the UI thread because the body changes the progress view and calls back into
		// AdUtils.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (available) {

					progress.setVisibility(View.INVISIBLE);
					DefaultLogger.d(TAG, "Zone available request Ad");
					mAdColonyUtils.showAd();
				} else {
					progress.setVisibility(View.VISIBLE);
					mAdReqFailCount++;
					// With MAX_AD_FAIL_COUNT at 2, the first and second failures trigger another
					// requestAd and the third cancels.
					if (mAdReqFailCount > AdColonyUtils.MAX_AD_FAIL_COUNT) {
						cancelAdProcess();
					} else {
						mAdColonyUtils.requestAd();
					}

				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; if an unshown loaded ad already exists, onAdAvailable(true) fires
		// at once and the ad is shown.
		mAdColonyUtils.requestAd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdColonyUtils.setListener(null);
	}

	@Override
	public void onAdAttemptFinished(boolean isAdFinished,long timeSpentInMillis) {
		// Detached first so that the requestAd AdUtils makes after this returns cannot call back
		// into an activity that is finishing.
		mAdColonyUtils.setListener(null);

		Intent currentIntent = new Intent();
		currentIntent.putExtra("current_story_id",mAdColonyUtils.storyId);
		if (isAdFinished) {
			ContentJSONModel contentModel = GalsalioContext.getInstance().getContentModel();
			if (contentModel != null) {
				CharStory story = contentModel.getStory(mAdColonyUtils.storyId);
                // Example: 12000 ms gives 43200000, and 30000 ms gives 108000000, which the check
                // below lowers to 86400000.
                long timeInSeconds = timeSpentInMillis * 3600; // each second watched counts as one hour of unlock time, capped at one day
				if (timeInSeconds > 86400000L) {
                    timeInSeconds = 86400000L;
                }
                currentIntent.putExtra("story_ad_time_spent",TimeUtils.readableTimeInHrs(timeInSeconds));
				TasksDatabaseHelper.setTaskFinished(InterstitialAdActivity.this,story, timeInSeconds);

			}
			setResult(Activity.RESULT_OK, currentIntent);
		} else {
			// The cancelled result still carries current_story_id, so the caller can identify the
			// story either way.
			setResult(Activity.RESULT_CANCELED, currentIntent);
			String message = getString(R.string.z2_shop_bundle_unlock_toast_unlocked_failed);
			Toast.makeText(InterstitialAdActivity.this, message, Toast.LENGTH_LONG).show();

		}
		MaterialAnimations.finishActivityWithTransition(InterstitialAdActivity.this);

	}

	// cancel ad process since there are no ads to play
	private void cancelAdProcess() {
		String message = getString(R.string.z2_shop_bundle_unlock_toast_ad_failed);
		Toast.makeText(InterstitialAdActivity.this, message, Toast.LENGTH_LONG).show();
		Intent currentIntent = new Intent();
		// Same extra as the success path, so the caller sees which story the failed attempt was
		// for.
		currentIntent.putExtra("current_story_id",mAdColonyUtils.storyId);
		setResult(Activity.RESULT_CANCELED, currentIntent);
		MaterialAnimations.finishActivityWithTransition(InterstitialAdActivity.this);
	}
}
