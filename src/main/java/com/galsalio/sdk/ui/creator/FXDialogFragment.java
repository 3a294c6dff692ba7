/*
 * Shows a dialog where the user picks one voice effect from a radio group and reports it as an
 * EffectType plus a float through Callbacks. The done button maps the checked radio id to that
 * pair and then always dismisses, even when no listener is set or nothing matched. The
 * extra-settings button is shown or hidden by showExtra. That flag is also applied in
 * onCreateView, so showExtra works whether it is called before or after the view exists.
 */
package com.galsalio.sdk.ui.creator;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.models.job.EffectType;

public class FXDialogFragment extends DialogFragment {
	private RadioGroup fxSelector;
	private Button extraBtn;
	private Callbacks listener;
	/**
	 * Kept separately so a showExtra call made before onCreateView still takes effect when the
	 * button is inflated.
	 */
	private boolean extraSettings = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_fx, container, false);
		getDialog().setTitle("Choose Effect");
		
		fxSelector = (RadioGroup) v.findViewById(R.id.fx_selector);
		
		// Watch for button clicks.
		Button btn = (Button) v.findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					// The mapping is pitchbend → PITCH_SHIFT 0, robot → VOCODER −1, whisper →
					// VOCODER +1, exaggerate → PITCH_TRACK 1, monotone → PITCH_TRACK −1, doom →
					// PITCH_TRACK 0. With nothing checked the id is −1, no branch matches and no
					// callback is made.
					int selectedBtn = fxSelector.getCheckedRadioButtonId();
					if(selectedBtn == R.id.fx_pitchbend)
						listener.onEffectSelected(EffectType.PITCH_SHIFT, 0f);
					if(selectedBtn == R.id.fx_vocoder_robot)
						listener.onEffectSelected(EffectType.VOCODER, -1f);
					if(selectedBtn == R.id.fx_vocoder_whisper)
						listener.onEffectSelected(EffectType.VOCODER, 1f);
					if(selectedBtn == R.id.fx_track_exaggerate)
						listener.onEffectSelected(EffectType.PITCH_TRACK, 1f);
					if(selectedBtn == R.id.fx_track_monotone)
						listener.onEffectSelected(EffectType.PITCH_TRACK, -1f);
					if(selectedBtn == R.id.fx_track_doom)
						listener.onEffectSelected(EffectType.PITCH_TRACK, 0f);
					
				}
				dismiss();
			}
		});
		extraBtn = (Button) v.findViewById(R.id.btn_extra);
		extraBtn.setVisibility(extraSettings ? View.VISIBLE : View.GONE);
		extraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onExtraSettings();
			}
		});
	
		return v;
	}
	
	/**
	 * The listener is not kept in saved state, so after recreation it is null until set again, and
	 * the buttons then only dismiss or do nothing.
	 */
	public void setListener(Callbacks listener) {
		this.listener = listener;
	}

	public void showExtra(boolean b) {
		this.extraSettings=b;
		if (extraBtn != null)
			extraBtn.setVisibility(extraSettings ? View.VISIBLE : View.GONE);
	}
	
	public interface Callbacks {
		public void onEffectSelected(EffectType e, float val);
		public void onExtraSettings();
	}

}
