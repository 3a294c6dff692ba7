package com.galsalio.sdk.ui.creator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalio.android.recorder.SimpleWavPlayer;
import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.data.fx.AudioEffect;
import com.galsalio.sdk.data.fx.AudioEffectFatory;
import com.galsalio.sdk.data.fx.NoEffect;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.adapters.ICreatorControllers;
import com.galsalio.sdk.ui.settings.SecretSettingsActivity;
import com.galsalio.sdk.ui.widgets.TwoColorBar;
import com.galsalio.sdk.utils.MathUtils;

/**
 * Generic Fragment for selecting and applying effect changes to a recording
 * 
 * <UL>
 * <LI>Extends BaseFragment for use of generic UI
 * <LI>Can Set the job to inspect the default FX
 * <LI>Can change the FX
 * <LI>Can adjust the level of the current FX
 * <LI>Can play back a sample sounds
 * </UL>
 * 
 * Slider behavior
 * 
 * <TABLE BORDER=1>
 * <TR>
 * <TD>Slider position</TD>
 * <TD>effect level</TD>
 * <TD>discretePos</TD>
 * </TR>
 * 
 * <TR>
 * <TD>SLIDER_MIN(0)</TD>
 * <TD>EFFECT_LEVEL_MIN(-1)</TD>
 * <TD>-1</TD>
 * </TR>
 * 
 * <TR>
 * <TD>0.45</TD>
 * <TD>0.0</TD>
 * <TD>0</TD>
 * </TR>
 * 
 * <TR>
 * <TD>0.55</TD>
 * <TD>0.0</TD>
 * <TD>0</TD>
 * </TR>
 * 
 * <TR>
 * <TD>1.0</TD>
 * <TD>1.0</TD>
 * <TD>1</TD>
 * </TR>
 * 
 * </TABLE>
 */
public class CreatorFXFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	private static final String TAG = "CreatorFXFragment";

	// UI elements
	private TwoColorBar fxLevelBarBg;
	private SeekBar fxLevelBar;
	private TextView fxBtnLow;
	private TextView fxBtnOff;
	private TextView fxBtnHigh;
	private RadioGroup fxRadioGroup;

	// the audio controller - used to play audio preview with FX
	private AudioController audioController;

	// player for the test audio sample
	private SimpleWavPlayer wavPlayer;
	
	// object to keep track of slider knob position, and effect level
	private FXLevel level = new FXLevel();

	// current active effect, or use default
	private AudioEffect effect;
	
	// job requires effect type, and level
	private IJobCreator job;

	/**
	 * Slider progress runs 0..128 and sliderPos = progress / 128, so progress 64 is the 0.5
	 * middle.
	 */
	private static final int SEEK_BAR_MAX = 128;

	/**
	 * Compared with the low 16 bits of unlockHistory, which hold the last eight level presses.
	 */
	private static int unlockCode = 0xEEDE;
	private int unlockHistory = 0;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_creator_fx, container, false);

		fxBtnLow = (TextView) view.findViewById(R.id.fx_btn_low);
		fxBtnOff = (TextView) view.findViewById(R.id.fx_btn_off);
		fxBtnHigh = (TextView) view.findViewById(R.id.fx_btn_high);
		
		fxLevelBarBg = (TwoColorBar) view.findViewById(R.id.fx_level_bar_bg);
		fxLevelBar = (SeekBar) view.findViewById(R.id.fx_level_bar);
		fxLevelBar.setMax(SEEK_BAR_MAX);
		fxLevelBar.setOnSeekBarChangeListener(this);
		
		fxBtnLow.setOnClickListener(this);
		fxBtnOff.setOnClickListener(this);
		fxBtnHigh.setOnClickListener(this);
        
		return view;
	}
	
	/** Setup controllers and data models */
	public void setControllers(ICreatorControllers activity) {
		audioController = activity.getAudioController();
		// Pushes the current effect, which is still null if setJob has not run yet.
		audioController.setEffect(effect);
		Log.d(TAG, "setControllers  audioController="+ audioController+" fragment="+this);
	}

	public void setJob(IJobCreator _job) {
		if (_job==null) {
			Log.d(TAG, "setJob - job is null");
		} else {
			Log.d(TAG, "setJob - fx " + _job.getFxType()+" / "+_job.getFxLevel());
		}
		// explicitly set FX, unless already has an effect
		if (_job!=null) {
			// The job's effect overrides the current one. If the factory returns null, the current
			// effect is kept, then the controller's, then NoEffect, so effect is never null after
			// this.
			AudioEffect jobEffect = AudioEffectFatory.generateEffect(_job);
			if (jobEffect!=null) {
				effect = jobEffect;
			}
		}
		if (effect==null && audioController!=null) {
			effect = audioController.getEffect();
		}
		if (effect==null) {
			effect = new NoEffect();
		}

		Log.d(TAG, "setJob - effect="+effect.getType() + " / " + effect.getLevel());
		
		if (_job!=null) {
			// Writes the resolved effect back so the job matches what the controller plays.
			_job.setAudioFX(effect.getType(), effect.getLevel());
		}
		if (audioController!=null) {
			audioController.setEffect(effect);
		}
		
		level.setEffectLevel(effect.getLevel());
		updateSlider();
		updateButtons();

		this.job = _job;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (audioController==null) {
			String message = "onStart audioController is null! fragment=" + this;
			Log.e(TAG, message, new IllegalStateException(message));
			
		} else if (level==null) {
			Log.w(TAG, "onStart level is null");

		} else {
			// Reloads from the controller, whose effect level may have changed while this fragment
			// was stopped.
			level.setEffectLevel(audioController.getEffectLevel());
			Log.d(TAG, "onStart effect level="+audioController.getEffectLevel() + "   level=" + level.toString());
		}
		updateButtons();
		updateSlider();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are handled. setProgress from updateSlider reports fromUser false, so it
		// does not feed back into the level.
		if (fromUser) {
			// slider range = [0,SLIDER_MAX]
			level.setSliderPos((float)progress/SEEK_BAR_MAX);
			updateEffect();
			updateButtons();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// don't need to react to this, just final level
	}

	/** 
	 * Handle the end of a slider drag: apply the final level and play a preview
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (level!=null && seekBar!=null) {
			// set level from actual slider value
			level.setSliderPos((float) seekBar.getProgress() / SEEK_BAR_MAX);
			checkEffectUnlock(level.getDiscretePos());

			Log.d(TAG, "onStopTrackingTouch - "+level.toString());
			
			// update the level
			updateEffect();
			
			// start playback after change to new level
			if (audioController!=null && audioController.hasRecording()) {
				// The preview uses the user's recording when there is one, otherwise the bundled
				// sample.
				audioController.play();
			} else {
				playTestAudio();
			}
		}
	}
	
	/**
	 * Handle "click" events - used for, LOW, OFF, and HIGH button presses
	 */
	public void onClick(View v) {
		if (v == fxBtnLow) {
			onLevelButtonPressed(FXLevel.LOW);
		} else if (v == fxBtnOff) {
			onLevelButtonPressed(FXLevel.OFF);
		} else if (v == fxBtnHigh) {
			onLevelButtonPressed(FXLevel.HIGH);
		}
	}

	private void onFxSelected(int btnId) {
	}

	/**
	 * On level button pressed<BR> LOW: set effect level to EFFECT_LEVEL_MIN<BR> OFF: set effect
	 * level to EFFECT_LEVEL_MID<BR> HIGH: set effect level to EFFECT_LEVEL_MAX<BR>
	 */
	private void onLevelButtonPressed(int discreteLevel) {
		level.setDiscretePos(discreteLevel);
		Log.d(TAG, "onLevelButtonPressed - " + level.toString());

		updateButtons();
		updateSlider();
		updateEffect();
		
		// Button presses and slider releases feed the same press history.
		checkEffectUnlock(discreteLevel);
	}

	/** Set the active effect */
	private void changeEffect(EffectType type, float startLevel) {
		// Only a different type replaces the effect. Reselecting the current type keeps its
		// present level and ignores startLevel.
		if (effect == null || effect.getType()!=type) {
			effect = AudioEffectFatory.generateEffect(type, startLevel);
			if (level != null) {
				level.setEffectLevel(startLevel);
			}
			if (audioController != null) {
				audioController.setEffect(effect);
			}
			if (job != null) {
				job.setAudioFX(type, startLevel);
			}
			updateSlider();
			updateButtons();
		}
	}
	
	private void playTestAudio() {
		if (getActivity()!=null) {
			// The ratio is 2 to the power of the level: -1 gives 0.5, 0 gives 1.0, 1 gives 2.0.
			float fqRatio = (float)Math.pow(2, level.getEffectLevel());
			if (wavPlayer==null) {
				wavPlayer = new SimpleWavPlayer(getActivity());
			}
			wavPlayer.playAudio(getResources().openRawResourceFd(R.raw.hey_female), fqRatio);
		}
	}

	/**
	 * Apply the current effect level to the effect and the job
	 */
	private void updateEffect() {
		float level = this.level.getEffectLevel();
		if (effect!=null) {
			effect.setLevel(level);
		}
		if (job!=null) {
			job.setFxLevel(level);
		}	
	}

	/** Update the position of the SeekBar */
	private void updateSlider() {
		if (fxLevelBar!=null) {
			// The cast truncates: slider 0.5 gives progress 64, and 0.3 gives 38 (from 38.4).
			fxLevelBar.setProgress((int) (this.level.getSliderPos() * SEEK_BAR_MAX));
		}
	}

	/** 
	 * Update the state of the on/off buttons<BR>
	 * e.g. LOW, OFF, HIGH 
	 */
	private void updateButtons() {
		// fxLevelBar stands for onCreateView having run, since all level views are looked up
		// together there.
		if (fxLevelBar!=null) {
			int lev = level.getDiscretePos();
			fxBtnLow.setSelected(lev == FXLevel.LOW);
			fxBtnOff.setSelected(lev == FXLevel.OFF);
			fxBtnHigh.setSelected(lev == FXLevel.HIGH);
			fxLevelBarBg.setPercent(level.getSliderPos());
		}
	}

	/**
	 * Keeps slider position (0..1), discrete position (LOW/OFF/HIGH) and effect level consistent.
	 * Each setter sets one of them and derives the other two.
	 */
	private static class FXLevel {
		private static final float EFFECT_LEVEL_MAX = 1.0f;
		private static final float EFFECT_LEVEL_MIN = -1.0f;
		private static final float EFFECT_LEVEL_MID = 0;
		
		private static final int LOW = -1;
		private static final int OFF = 0;
		private static final int HIGH = 1;

		// effect is off while slider is between 0.45 and 0.55
		private static final float OFF_THRESH_LOW = 0.45f;
		private static final float OFF_THRESH_HIGH = 0.55f;
		
		private int discretePos = OFF;
		private float sliderPos = 0.5f;
		private float effectLevel = 0f;
		
		public int getDiscretePos() {
			return discretePos;
		}
		
		public float getSliderPos() {
			return sliderPos;
		}
		
		public float getEffectLevel() {
			return effectLevel;
		}
		
		@Override
		public String toString() {
			return "[level="+effectLevel+" slider pos="+sliderPos+" level="+discretePos+"]";
		}
		
		public void setDiscretePos(int level) {
			this.discretePos = level;
			// LOW snaps the slider to 0, OFF to 0.5 and HIGH to 1; the effect level then follows
			// from that position.
			this.sliderPos = discreteToSlider(level);
			this.effectLevel = sliderToEffect(this.sliderPos);
		}
		
		public void setSliderPos(float level) {
			this.sliderPos = level;
			this.discretePos = sliderToDiscrete(level);
			this.effectLevel = sliderToEffect(this.sliderPos);
		}
		
		public void setEffectLevel(float level) {
			this.effectLevel = level;
			this.sliderPos = effectToSlider(level);
			// The discrete position comes from the derived slider position, so effect level 0
			// gives slider 0.5 and thus OFF.
			this.discretePos = sliderToDiscrete(this.sliderPos);
		}
		
		private static float discreteToSlider(int level) {
			return level==HIGH ? 1
					:	level==LOW ? 0
					:	0.5f;
		}
		
		private static int sliderToDiscrete(float sliderPos) {
			// Both thresholds are exclusive, so exactly 0.45 or 0.55 still counts as OFF.
			return sliderPos<OFF_THRESH_LOW ? LOW
					:	sliderPos>OFF_THRESH_HIGH ? HIGH
					: OFF;
		}
		
		/**
		 * The zone 0.45..0.55 gives effect 0. Outside it, each side of the slider is mapped onto
		 * one half of the effect range.
		 */
		private static float sliderToEffect(float sliderPos) {
			return sliderPos < OFF_THRESH_LOW ? MathUtils.transformRange(sliderPos, 0f, OFF_THRESH_LOW, EFFECT_LEVEL_MIN, EFFECT_LEVEL_MID)
					:	sliderPos > OFF_THRESH_HIGH ? MathUtils.transformRange(sliderPos, OFF_THRESH_HIGH, 1f, EFFECT_LEVEL_MID, EFFECT_LEVEL_MAX)
					: 0f;
		}
		
		private static float effectToSlider(float effectLevel) {
			// An effect level of exactly 0 maps to the slider middle 0.5, the centre of the OFF
			// zone.
			return Float.compare(effectLevel, FXLevel.EFFECT_LEVEL_MID)==0 ? 0.5f
					:	effectLevel < FXLevel.EFFECT_LEVEL_MID ? MathUtils.transformRange(effectLevel,  FXLevel.EFFECT_LEVEL_MIN, FXLevel.EFFECT_LEVEL_MID, 0f, FXLevel.OFF_THRESH_LOW)
					: MathUtils.transformRange(effectLevel, FXLevel.EFFECT_LEVEL_MID, FXLevel.EFFECT_LEVEL_MAX, FXLevel.OFF_THRESH_HIGH, 1f);
		}
	}
	
	private void checkEffectUnlock(int btnVal) {
		int val = 0;
		// Presses map to 2-bit codes 1..3; any other value gives 0.
		if (btnVal==FXLevel.LOW) val = 1;
		if (btnVal==FXLevel.OFF) val = 2;
		if (btnVal==FXLevel.HIGH) val = 3;
		
		// A LOW press that completes the code opens the chooser and is not added to the history,
		// so the history stays as it was.
		if ((unlockHistory&0xFFFF)==unlockCode && val==1) {
			showFXChooser(true);
		} else {
			// keep the last 8 clicks, 2 bits each
			unlockHistory = unlockHistory << 2;
			// Bits above the low 16 still accumulate, but the mask above ignores them.
			unlockHistory += val;
		}
	}
	
	private void showFXChooser(boolean showExtra) {
        FXDialogFragment fxChooser = new FXDialogFragment();
        fxChooser.showExtra(showExtra);
        fxChooser.setListener(new FXDialogFragment.Callbacks() {
			public void onEffectSelected(EffectType effect, float level) {
				// Switching effect type through the chooser starts at the level the chooser
				// supplies.
				changeEffect(effect,level);
			}
			@Override
			public void onExtraSettings() {
				SecretSettingsActivity.enableSecret(getActivity(), true);
				Toast.makeText(getActivity(), "Extra settings enabled", Toast.LENGTH_SHORT).show();
				// Logged with an exception so the stack trace shows where the setting was enabled.
				Log.w(TAG, "Extra Settings Enabled", new UnsupportedOperationException("Extra Settings Enabled"));
			}
		});
        fxChooser.show(getActivity().getSupportFragmentManager(), "fx");
    }
}
