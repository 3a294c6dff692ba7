/*
 * Shows the remaining recording time while audio is recorded. setControllers takes the
 * AudioController from the creator and registers this fragment as a listener, which onDestroy
 * removes. Audio events then show or hide the countdown view and rewrite its text. onCreateView
 * must have run before any event arrives, since the handlers use its views.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorControllers;

/**
 * Displays audio count down.
 *
 * A default implementation of the creator audio count down view. Display the recording
 * time count down.
 */
public class CreatorAudioCountdownFragment extends BaseFragment implements AudioController.AudioEventListener {

	private static final String TAG = DefaultLogger.makeLogTag(CreatorAudioCountdownFragment.class);
	
	private AudioController mAudioController;
	private View mCountdownView;
	private TextView mTimeTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DefaultLogger.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.fragment_creator_audio_countdown, container, false);
		
		mCountdownView = v.findViewById(R.id.countdown);
		
		mTimeTextView = (TextView) v.findViewById(R.id.countdown_time);
		
		return v;
	}

	public void setControllers(ICreatorControllers activity) {
		DefaultLogger.d(TAG, "setControllers");
		mAudioController = activity.getAudioController();
		mAudioController.addListener(this);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAudioController != null) {
			mAudioController.removeListener(this);
		}
	}

	@Override
	public void onAudioEvent(AudioController controller, AudioController.AudioEvent evt) {
		if (evt.type == AudioController.AudioEvent.EventType.RECORD_START) {
			onRecordStarted();
			// On start the text is set to the full time, so with 30 seconds total it reads 30/30s
			// before any seconds-left event.
			onRecordSecondsLeft(controller.getTotalRecordTimeSeconds());
		}
		if (evt.type == AudioController.AudioEvent.EventType.RECORD_STOP) {
			onRecordStopped();
		}
		if (evt.type == AudioController.AudioEvent.EventType.RECORD_SECONDS_LEFT) {
			onRecordSecondsLeft(evt.seconds);
		}
	}

	private void onRecordSecondsLeft(int rawSeconds) {
		// For example, 12 seconds left of 30 gives 12/30s.
		String s = Integer.toString(rawSeconds) + "/" + mAudioController.getTotalRecordTimeSeconds() + "s";
		mTimeTextView.setText(s);
	}

	private void onRecordStopped() {
		DefaultLogger.i(TAG, "onRecordStopped");
		// INVISIBLE keeps the view's layout space, so the surrounding views do not shift.
		mCountdownView.setVisibility(View.INVISIBLE);
	}

	private void onRecordStarted() {
		DefaultLogger.i(TAG, "onRecordStarted");
		mCountdownView.setVisibility(View.VISIBLE);
	}
}
