/*
 * Shows a modal list of server environments read by EnvReader and reports the tapped one back to
 * the hosting activity. onCreateView builds one text row per environment and stores each EnvData
 * as that row's tag. The shared click listener reads the tag back, passes it to the activity's
 * ChooseEnvDialogListener callback and dismisses the dialog. A tap outside the dialog does not
 * close it.
 */
package com.galsalio.sdk.core;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.List;

public class ChooseEnvDialog extends DialogFragment {
    private static final String TAG = DefaultLogger.makeLogTag(ChooseEnvDialog.class);

    /**
     * Must be implemented by the hosting activity. The click handler casts getActivity() to this
     * type, so any other host fails with a ClassCastException on the first tap.
     */
    public interface ChooseEnvDialogListener {
        void onChosenEnvironment(EnvData env);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int style = R.style.Galsalio_Dialog;
        // The style is set before super.onCreate, ahead of creating the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, style);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_choose_env, container, false);
        getDialog().setTitle(R.string.choose_env_dialog_title);

        EnvReader envReader = new EnvReader();
        // A fresh EnvReader parses the XML resource each time the view is created.
        List<EnvData> envs = envReader.readEnvironments(getActivity());
        LinearLayout holder = (LinearLayout) v.findViewById(R.id.environment_list);
        for (EnvData env : envs) {
            addItem(inflater, holder, env);
        }
        holder.invalidate();
        return v;
    }

    private void addItem(LayoutInflater inflater, LinearLayout holder, EnvData data) {
        TextView view = (TextView) inflater.inflate(R.layout.dialog_choose_env_item, holder, false);
        view.setText(data.displayName);
        // The tag carries the EnvData so the single shared listener knows which row was tapped.
        view.setTag(data);
        view.setOnClickListener(btnClick);
        holder.addView(view);
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick (View view) {
            EnvData serverEnv = (EnvData) view.getTag();
            DefaultLogger.d(TAG, "Environment used -- " + serverEnv);
            ChooseEnvDialogListener listener = (ChooseEnvDialogListener) getActivity();
            listener.onChosenEnvironment(serverEnv);
            dismiss();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Width comes from a dimension resource and height wraps the list; this is applied in
        // onResume, once the dialog window exists.
        window.setLayout((int) getResources().getDimension(R.dimen.z2_share_fork_width),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }
}
