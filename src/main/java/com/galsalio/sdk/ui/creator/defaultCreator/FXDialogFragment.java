/*
 * Shows a dialog with a radio group of voice effects and a Done button. Done turns the checked
 * button into an EffectType and value, reports them through Callbacks, then dismisses the dialog.
 * An optional extra button calls onExtraSettings without closing the dialog.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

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

    private RadioGroup mFxSelector;
    private Callbacks mListener;
    private Button mExtraButton;
    /**
     * Holds the showExtra choice until onCreateView can apply it to the button.
     */
    private boolean mExtraSettings = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fx, container, false);

        getDialog().setTitle("Choose Effect");
        mFxSelector = (RadioGroup) v.findViewById(R.id.fx_selector);

        Button btn = (Button) v.findViewById(R.id.btn_done);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, Done still dismisses the dialog but reports nothing. If no
                // button is checked, the id is -1, no branch matches and no effect is reported.
                if (mListener != null) {
                    int selectedBtn = mFxSelector.getCheckedRadioButtonId();
                    // The value picks a variant within an effect type: the vocoder is -1 for robot
                    // and 1 for whisper, and pitch tracking is 1 for exaggerate, -1 for monotone
                    // and 0 for doom.
                    if (selectedBtn == R.id.fx_pitchbend) {
                        mListener.onEffectSelected(EffectType.PITCH_SHIFT, 0.0f);
                    }
                    if (selectedBtn == R.id.fx_vocoder_robot) {
                        mListener.onEffectSelected(EffectType.VOCODER, -1.0f);
                    }
                    if (selectedBtn == R.id.fx_vocoder_whisper) {
                        mListener.onEffectSelected(EffectType.VOCODER, 1.0f);
                    }
                    if (selectedBtn == R.id.fx_track_exaggerate) {
                        mListener.onEffectSelected(EffectType.PITCH_TRACK, 1.0f);
                    }
                    if (selectedBtn == R.id.fx_track_monotone) {
                        mListener.onEffectSelected(EffectType.PITCH_TRACK, -1.0f);
                    }
                    if (selectedBtn == R.id.fx_track_doom) {
                        mListener.onEffectSelected(EffectType.PITCH_TRACK, 0.0f);
                    }
                }
                dismiss();
            }
        });

        mExtraButton = (Button) v.findViewById(R.id.btn_extra);
        // Applies a showExtra call made before the view was created.
        mExtraButton.setVisibility(mExtraSettings ? View.VISIBLE : View.GONE);
        mExtraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onExtraSettings();
                }
            }
        });
        return v;
    }

    /**
     * Only a listener set here receives the effect selection and extra-settings calls; with none,
     * both buttons report nothing.
     */
    public void setListener(Callbacks listener) {
        mListener = listener;
    }

    public interface Callbacks {
        public void onEffectSelected(EffectType effectType, float effectValue);
        public void onExtraSettings();
    }

    /**
     * Safe to call before or after onCreateView: the flag is stored for later and, if the button
     * already exists, its visibility changes at once.
     */
    public void showExtra(boolean extraSettings) {
        mExtraSettings = extraSettings;
        if (mExtraButton != null) {
            mExtraButton.setVisibility(extraSettings ? View.VISIBLE : View.GONE);
        }
    }

}
