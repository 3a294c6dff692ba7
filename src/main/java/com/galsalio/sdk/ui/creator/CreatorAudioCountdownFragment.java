/*
 * Shows a recording countdown that appears while audio is being recorded and hides when recording
 * stops. setControllers takes the audio controller from the activity and registers this fragment
 * as its listener. onAudioEvent then sends record start, stop and seconds-left events to small
 * handlers, which show or hide the countdown view and rewrite its text. The listener is removed in
 * onDestroy.
 */
package com.galsalio.sdk.ui.creator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.AudioController.AudioEvent;
import com.galsalio.sdk.controller.AudioController.AudioEventListener;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.adapters.ICreatorControllers;

public class CreatorAudioCountdownFragment extends BaseFragment implements AudioEventListener {
	private static final String TAG = "CreatorAudioCountdownFragment";

    private AudioController audioController;
    private View countdownView;
    private TextView timeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup frmContainer, Bundle savedInstanceState) 
    {
		Log.d(TAG,"onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_creator_audio_countdown, frmContainer, false);
        countdownView = rootView.findViewById(R.id.countdown);
        timeTextView = (TextView)rootView.findViewById(R.id.countdown_time);
        return rootView;
    }

    /**
     * Call this after onCreateView, because the first record event writes into the views looked up
     * there. The listener stays registered until onDestroy.
     */
    public void setControllers(ICreatorControllers activity) {
		Log.d(TAG,"setControllers");
		audioController = activity.getAudioController();
		audioController.addListener(this);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        if (audioController != null)
            audioController.removeListener(this);
	}

	@Override
	public void onAudioEvent(AudioController controller, AudioEvent evt) {
		// On record start the text is filled with the full total, so it reads e.g. "30/30s" before
		// the first seconds-left event arrives.
		if (evt.type == AudioEvent.EventType.RECORD_START)
        {
			onRecordStarted();
            onRecordSecondsLeft(controller.getTotalRecordTimeSeconds());
        }
		if (evt.type == AudioEvent.EventType.RECORD_STOP)
			onRecordStopped();
        if (evt.type == AudioEvent.EventType.RECORD_SECONDS_LEFT)
            onRecordSecondsLeft(evt.seconds);
	}
	
	private void onRecordSecondsLeft(int sec)
    {
        // The denominator is the controller's total recording time, e.g. 12 of 30 gives "12/30s".
        timeTextView.setText(Integer.toString(sec) + "/" + audioController.getTotalRecordTimeSeconds() + "s");
    }

	private void onRecordStopped()
    {
		Log.i(TAG,"onRecordStopped");
        // INVISIBLE keeps the countdown's layout space, so the views around it do not shift when
        // recording stops.
        countdownView.setVisibility(View.INVISIBLE);
    }
	
	private void onRecordStarted()
    {
		Log.i(TAG,"onRecordStarted");
		countdownView.setVisibility(View.VISIBLE);
    }
	
}
