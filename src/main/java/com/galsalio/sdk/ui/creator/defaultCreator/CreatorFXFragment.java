/*
 * Lets the user set the strength of the current audio effect with a 129-step seek bar or three
 * low/off/high buttons, and keeps the effect, the job and the audio controller in step with that
 * choice. The nested FXLevel holds one setting in three linked forms: a discrete button, a slider
 * fraction, and an effect level from -1 to 1. Whichever control moves, the other forms follow.
 * setControllers and setJob supply the controller and job, and setJob picks the effect from the
 * job, else the controller, else NoEffect, and writes it back to both. Releasing the slider plays
 * the recording or a bundled sample, and a set run of button positions opens a hidden effect
 * chooser.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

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
import com.galsalio.sdk.data.fx.AudioEffectFatory;
import com.galsalio.sdk.data.fx.IAudioEffect;
import com.galsalio.sdk.data.fx.NoEffect;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorControllers;
import com.galsalio.sdk.ui.settings.SecretSettingsActivity;
import com.galsalio.sdk.ui.widgets.TwoColorBar;
import com.galsalio.sdk.utils.MathUtils;

public class CreatorFXFragment extends BaseFragment implements View.OnClickListener, 
        SeekBar.OnSeekBarChangeListener {
    
    private final static String TAG = DefaultLogger.makeLogTag(CreatorFXFragment.class);
    /**
     * Slider resolution: progress runs 0 to 128, and dividing by this gives the 0..1 fraction
     * FXLevel works with, e.g. progress 64 gives 0.5.
     */
    private final static int SEEK_BAR_MAX = 128;
    
    private IJobCreator mJob;
    private IAudioEffect mEffect;
    private RadioGroup mFxRadioGroup;
    private SeekBar mFxLevelBar;
    private TwoColorBar mFxLevelBarBg;
    private TextView mFxButtonLow;
    private TextView mFxButtonHigh;
    private TextView mFxButtonOff;
    private FXLevel mLevel = new FXLevel();  //basic internal mLevel which we warp and unwarp
    /**
     * Created on the first test playback and reused afterwards.
     */
    private SimpleWavPlayer mWavPlayer;
    private AudioController mAudioController;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	DefaultLogger.i(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_creator_fx, container, false);
        
        mFxButtonLow = (TextView) rootView.findViewById(R.id.fx_btn_low);
        mFxButtonOff = (TextView) rootView.findViewById(R.id.fx_btn_off);
        mFxButtonHigh = (TextView) rootView.findViewById(R.id.fx_btn_high);
        
        mFxLevelBarBg = (TwoColorBar) rootView.findViewById(R.id.fx_level_bar_bg);
        mFxLevelBar = (SeekBar) rootView.findViewById(R.id.fx_level_bar);
        mFxLevelBar.setMax(SEEK_BAR_MAX);
        
        mFxLevelBar.setOnSeekBarChangeListener(this);
        mFxButtonLow.setOnClickListener(this);
        mFxButtonOff.setOnClickListener(this);
        mFxButtonHigh.setOnClickListener(this);
        
        return rootView;
    }
    
    /**
     * Takes the audio controller from the host and hands it the effect chosen by setJob; before
     * setJob has run, mEffect is still null here, and setJob later pushes its own effect to the
     * controller.
     */
    public void setControllers(ICreatorControllers activity) {
        mAudioController = activity.getAudioController();
        mAudioController.setEffect(mEffect);
        DefaultLogger.d(TAG, "setControllers  mAudioController=" + mAudioController + " fragment=" + this);
    }
    
    /**
     * Resolves the effect in priority order: one built from the job, then the controller's current
     * effect, then a NoEffect, so mEffect is non-null afterwards.
     */
    public void setJob(IJobCreator job) {
    	
    	if(job == null)
    		DefaultLogger.d(TAG, "setJob - mJob is null");
    	else
    		DefaultLogger.d(TAG, "setJob - fx " + job.getFxType() + " / " + job.getFxLevel());
    	//populate the internal mEffect from the job's FX and level
        if(job != null)
        	mEffect = AudioEffectFatory.generateEffect(job);
        
        if(mEffect == null && mAudioController != null)
        	mEffect = mAudioController.getEffect();
        
        if (mEffect == null)
            mEffect = new NoEffect();
        
        DefaultLogger.d(TAG, "setJob - mEffect=" + mEffect.getType() + " / " + mEffect.getLevel());
        
        //Update job to make sure they match
        if (job != null)
            job.setAudioFX(mEffect.getType(), mEffect.getLevel());
        
        if (mAudioController != null)
            mAudioController.setEffect(mEffect);
        
        // The level is loaded through setEffectLevel so slider position and button state are
        // derived from it before the views refresh; both refresh methods skip view work until
        // onCreateView has run.
        mLevel.setEffectLevel(mEffect.getLevel());
        updateSlider();
        updateButtons();
        
        mJob = job;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Without a controller the error is logged with an exception for its stack trace, and the
        // views are refreshed from the level already held.
        if (mAudioController == null) {
            String msg = "onStart mAudioController is null! fragment=" + this;
            DefaultLogger.e(TAG, msg, new IllegalStateException(msg));
        }
        else {
            if(mLevel == null)
                DefaultLogger.w(TAG, "onStart mLevel is null");
            else {
                
                //update from audiocontroller
                mLevel.setEffectLevel(mAudioController.getEffectLevel());
                DefaultLogger.d(TAG, "onStart effect mLevel=" + mAudioController.getEffectLevel() + "   mLevel=" + mLevel.toString());
            }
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
        // Only user drags are applied; the setProgress call in updateSlider also fires this
        // callback, and ignoring it keeps the truncated slider value from being fed back into the
        // effect.
        if(fromUser) {
            // Example: progress 57 gives 0.445, below 0.45, so LOW; 58 gives 0.453, inside the off
            // band; 71 gives 0.555, so HIGH.
            mLevel.setSliderPos(progress / (float)(SEEK_BAR_MAX));
            updateEffect();
            updateButtons();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Recomputes from the final progress and feeds the snapped discrete position into the
        // unlock history. It then applies the level and previews it with the user's recording if
        // the controller has one, otherwise the bundled sample.
        if(mLevel != null && seekBar != null) {
            mLevel.setSliderPos(seekBar.getProgress() / (float)(SEEK_BAR_MAX));
            checkEffectUnlock(mLevel.getDiscretePos());
            DefaultLogger.d(TAG, "onStopTrackingTouch - " + mLevel.toString());
            updateEffect();
            
            if (mAudioController != null && mAudioController.hasRecording())
                mAudioController.play();
            else
                playTestAudio();
        }
    }
    

    @Override
    public void onClick(View v) {
        if (v == mFxButtonLow) {
            onLevelButtonPressed(FXLevel.LOW);
        } else if (v == mFxButtonOff) {
            onLevelButtonPressed(FXLevel.OFF);
        } else if (v == mFxButtonHigh) {
            onLevelButtonPressed(FXLevel.HIGH);
        }
    }
    
    private void onFxSelected(int btnId) {
        
    }
    
    /**
     * Snaps the level to slider 0, 0.5 or 1, refreshes views and effect, and only then records the
     * press in the unlock history.
     */
    private void onLevelButtonPressed(int level) {
        mLevel.setDiscretePos(level);
        DefaultLogger.d(TAG, "onLevelButtonPressed - " + mLevel.toString());
        updateButtons();
        updateSlider();
        updateEffect();
        checkEffectUnlock(level);
    }
    
    /**
     * Replaces the effect only when the type differs; choosing the current type again leaves the
     * effect and its level untouched. A new effect starts at initLevel, which is pushed to the
     * level model, the controller and the job.
     */
    private void changeEffect(EffectType type, float initLevel) {
        if(mEffect == null || mEffect.getType() != type) {
            mEffect = AudioEffectFatory.generateEffect(type, initLevel);
            
            //reset level
            if (mLevel != null)
                mLevel.setEffectLevel(initLevel);
            if (mAudioController != null)
                mAudioController.setEffect(mEffect);
            
            if (mJob != null)
                mJob.setAudioFX(type, initLevel);
            
            updateSlider();
            updateButtons();
        }
    }

    private void playTestAudio() {
        if (getActivity() != null) {
            // Playback rate doubles per effect step: level -1 gives 0.5, 0 gives 1, 1 gives 2.
            float rate = (float) Math.pow(2, mLevel.getEffectLevel());        
            if (mWavPlayer == null)
                mWavPlayer = new SimpleWavPlayer(getActivity());
            mWavPlayer.playAudio(getResources().openRawResourceFd(R.raw.hey_female), rate);
        }
    }
    
    /**
     * Copies the level model's effect level into both the effect object and the job, keeping them
     * equal after every slider or button change.
     */
    private void updateEffect() {
        float effectLevel = mLevel.getEffectLevel();
        //update effect
        if (mEffect != null)
            mEffect.setLevel(effectLevel);
        //update job
        if (mJob != null)
            mJob.setFxLevel(effectLevel);
    }
    
    private void updateSlider() {
        if (mFxLevelBar != null)
            mFxLevelBar.setProgress((int) (mLevel.getSliderPos() * SEEK_BAR_MAX));
    }
    
    private void updateButtons() {
        // The seek bar serves as the check that onCreateView has run, since it sets the button
        // views alongside it.
        if (mFxLevelBar != null) {
            int lev = mLevel.getDiscretePos();
            mFxButtonLow.setSelected(lev == FXLevel.LOW);
            mFxButtonOff.setSelected(lev == FXLevel.OFF);
            mFxButtonHigh.setSelected(lev == FXLevel.HIGH);
            mFxLevelBarBg.setPercent(mLevel.getSliderPos());
        }
    }

    /**
     * Each setter stores its own form and recomputes the other two, so the fields never disagree.
     * Slider 0..0.45 maps to effect -1..0, 0.45..0.55 is a dead band read as off with effect 0,
     * and 0.55..1 maps to effect 0..1.
     */
    private static class FXLevel {
        
        private final static int LOW = -1;
        private final static int OFF = 0;
        private final static int HIGH = 1;
        
        private final static float EFFECT_LEVEL_MIN = -1f;
        private final static float EFFECT_LEVEL_MID = 0f;
        private final static float EFFECT_LEVEL_MAX = 1f;
        /**
         * Bounds of the off band around the slider centre.
         */
        private final static float OFF_THRESH_LOW = 0.45f;
        private final static float OFF_THRESH_HIGH = 0.55f;
        
        private int discretePos = 0;
        /**
         * Defaults describe the off state: slider centre, effect 0.
         */
        private float sliderPos = 0.5f;
        private float effectLevel = 0;
        
        public FXLevel() {
            
        }
        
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
            return "[mLevel=" + effectLevel + " slider pos=" + sliderPos + " mLevel=" + discretePos + "]";
        }
        
        public void setDiscretePos(int discretePos) {
            this.discretePos = discretePos;
            sliderPos = discreteToSlider(discretePos);
            effectLevel = sliderToEffect(sliderPos);
        }
        
        public void setSliderPos(float sliderPos) {
            this.sliderPos = sliderPos;
            discretePos = sliderToDiscrete(sliderPos);
            effectLevel = sliderToEffect(sliderPos);
        }
        
        public void setEffectLevel(float effectLevel) {
            this.effectLevel = effectLevel;
            sliderPos = effectToSlider(effectLevel);
            discretePos = sliderToDiscrete(sliderPos);
        }
        
        /////   Private Methods  /////
        
        private static float discreteToSlider(int lev) {
            // LOW and HIGH go to the slider ends and any other value to the centre.
            return (lev == FXLevel.HIGH) ? 1f : (lev == FXLevel.LOW) ? 0f : 0.5f;
        }
        
        private static int sliderToDiscrete(float slid) {
            // Both thresholds are exclusive, so 0.45 and 0.55 themselves count as OFF.
            return (slid < OFF_THRESH_LOW) ? LOW : (slid > OFF_THRESH_HIGH) ? HIGH : OFF; 
        }
        
        private static float sliderToEffect(float slid) {
            
            final float LOW_POS = 0;
            final float HIGH_POS = 1;

            float eff = 0;
            
            // Slider values inside the off band keep eff at 0, so small drags around the centre
            // produce no effect.
            if(slid < OFF_THRESH_LOW) {
                eff = MathUtils.transformRange(slid,LOW_POS,OFF_THRESH_LOW, EFFECT_LEVEL_MIN, EFFECT_LEVEL_MID);
            }
            else if(slid > OFF_THRESH_HIGH) {
                eff = MathUtils.transformRange(slid, OFF_THRESH_HIGH, 
                        HIGH_POS, EFFECT_LEVEL_MID, EFFECT_LEVEL_MAX);
            }
            
            return eff;
        }
        
        private static float effectToSlider(float eff) {
            // Only an exact zero returns to the centre; -1 goes to slider 0, 1 to slider 1, and a
            // level just above 0 lands next to 0.55.
            return (Float.compare(eff, EFFECT_LEVEL_MID) == 0) ? 0.5F : (eff < 0f) ? 
                    MathUtils.transformRange(eff,
                            EFFECT_LEVEL_MIN,EFFECT_LEVEL_MID, 0f, OFF_THRESH_LOW) 
                          : MathUtils.transformRange(eff,
                            EFFECT_LEVEL_MID,EFFECT_LEVEL_MAX, OFF_THRESH_HIGH, 1);
        }
    }
    
    // last eight button presses, two bits each (1 = low, 2 = off, 3 = high)
    private static int unlockSequence = 61150;
    
    /**
     * Button history, two bits per press with the newest in the lowest bits; only the low 16 bits,
     * the last eight presses, are compared.
     */
    private int keyHistory = 0;
    
    /**
     * Maps LOW, OFF and HIGH to keys 1, 2 and 3. When the last eight keys match unlockSequence and
     * the new key is 1, the chooser opens and the key is not pushed; otherwise it is shifted in.
     * Example: from 0, HIGH then OFF gives 3, then 3<<2 + 2 = 14.
     */
    private void checkEffectUnlock(int val) {
        int key = 0;
        if(val == FXLevel.LOW)
            key = 1;
        if(val == FXLevel.OFF)
            key = 2;
        if(val == FXLevel.HIGH)
            key = 3;
        
        if((keyHistory&0xFFFF) == unlockSequence && key==1) {
            showFXChooser(true);
        }
        else {
            //push on the last value
            keyHistory <<= 2;
            keyHistory += key;
        }
    }
    
    /**
     * A chosen effect goes through changeEffect; the extra-settings callback turns on the secret
     * settings flag, shows a toast and logs an error entry with an exception attached.
     */
    private void showFXChooser(boolean showExtra) {
        FXDialogFragment fxChooser = new FXDialogFragment();
        fxChooser.showExtra(showExtra);
        fxChooser.setListener(new FXDialogFragment.Callbacks() {
            @Override
            public void onEffectSelected(EffectType type, float level) {
                changeEffect(type, level);
            }

            @Override
            public void onExtraSettings() {
                  SecretSettingsActivity.enableSecret(getActivity(), true);
                  Toast.makeText(getActivity(),"Extra settings enabled", Toast.LENGTH_SHORT).show();
                  DefaultLogger.e(TAG, "Extra Settings Enabled", new UnsupportedOperationException("Extra Settings Enabled"));
            }
        });
        // The activity must be attached here, since its support fragment manager is used without a
        // null check.
        fxChooser.show(getActivity().getSupportFragmentManager(), "fx");
    }
}
