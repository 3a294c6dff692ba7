/*
 * Shows a dialog that asks the user for an age and stores it as an int under "age_gate" in the SDK
 * shared preferences, so the prompt stops appearing. The static shouldBeShown decides whether to
 * prompt: it returns true only until an age is stored or the dialog has been requested twice. The
 * show overloads add the dialog by tag and bump "age_gate_shown_count". Inside the dialog, the OK
 * button or the keyboard Done action parse and save the age, then set mAgeSelected. onDismiss then
 * reports that flag to a host activity implementing OnAgeSelectedListener and posts
 * OnAgeUpdatedEvent on the bus.
 */
package com.galsalio.sdk.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.widgets.GalsalioEditText;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.OnAgeUpdatedEvent;

/**
 * This is a dialog shown to the user asking for his age.
 * Once saved, the dialog won't be displayed anymore
 */

public class AgeGateDialog extends DialogFragment {

    public static final String TAG = DefaultLogger.makeLogTag(AgeGateDialog.class);

    /**
     * When true, shouldBeShown wipes both stored keys and returns true on every call.
     */
    private static boolean TEST_MODE = false;

    /**
     * Set only by selectAge after the input parses and is saved; onDismiss reads it, so "later",
     * back or outside taps report false.
     */
    private boolean mAgeSelected = false;
    private EditText mAgePickerEditText;

    /**
     * Implemented by the host activity, which onDismiss calls with whether an age was saved.
     */
    public interface OnAgeSelectedListener {
        void onAgeGateDialogClosed(boolean ageSelected);
    }



    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Called before the content view is attached to the dialog, because the window feature has
        // to be requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        View root = inflater.inflate(R.layout.dialog_age_gate, container);

        // Uses 7/8 of the screen width in dp, capped at 380: a 360 dp screen gives 315 dp, and a
        // 480 dp screen gives 420, which is capped to 380.
        setWidthDp(Math.min(UIUtils.getScreenWidthDp(getActivity()) * 7 / 8, 380));


        // Age picker edit text
        mAgePickerEditText = (EditText) root.findViewById(R.id.age_picker);

        //when input done, same as when we click "OK"'
        mAgePickerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME Done action submits; returning false for other actions leaves them
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    selectAge();
                    handled = true;
                }
                return handled;
            }
        });

        // Show keyboard with Age
        showKeyboard();


        View ageBtn = root.findViewById(R.id.okBtn);
        ageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectAge();
            }
        });

        // "later" button
        View askLaterBtn = root.findViewById(R.id.laterBtn);
        askLaterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                // Skips dismiss while the activity is finishing; mAgeSelected stays false, so the
                // listener gets false.
                if (!getActivity().isFinishing()) {
                    dismiss();
                }
            }
        });


        // Tracked each time the view is created, so recreating the dialog counts as another screen
        // view.
        GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.AGE_GATE());

        return root;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Recomputes the width on each start from the current screen width.
        setWidthDp(Math.min(UIUtils.getScreenWidthDp(getActivity()) * 7 / 8, 380));
    }

    private void setWidthDp(int dp) {
        getDialog().getWindow().setLayout(UIUtils.convertDip2Pixels(getActivity(), dp), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void setTitleColorRes(int textColorRes) {
        int textCol = getResources().getColor(textColorRes);

        // Changes the style of the title
        View title_view = getDialog().findViewById(android.R.id.title);
        if (title_view != null) {
            ((TextView) title_view).setTextColor(textCol);
        }

        // Changes the title divider
        int divider_id = getResources().getIdentifier("titleDivider", "id", "android");
        View divider_view = getDialog().findViewById(divider_id);
        if (divider_view != null) {
            divider_view.setBackgroundColor(textCol);
        }
    }


    private void selectAge() {
        int userAge;
        try {
            // Empty or non-numeric text throws here; any text that parses as an int, including 0
            // or negatives, is accepted.
            userAge = Integer.parseInt(mAgePickerEditText.getText().toString());
            DefaultLogger.d(TAG, "Select age - " + userAge);
        } catch (NumberFormatException e) {
            DefaultLogger.e(TAG, "Invalid age", e);
            // Returns with the dialog still open and nothing saved, so the user can correct the
            // input.
            return;
        }

        updateAgeInPrefs(userAge);
        GalsalioContext.tracker().trackAdjust(AdjustEvent.AGE_GATE(userAge));

        // Set before dismiss() so that onDismiss sees true and notifies the listener and the bus.
        mAgeSelected = true;
        hideKeyboard();
        dismiss();
    }

    private void updateAgeInPrefs(int userAge) {
        SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(getActivity());
        // Writing this key is what makes shouldBeShown return false from then on; apply() writes
        // asynchronously.
        prefs.edit().putInt("age_gate", userAge).apply();
    }

    private void hideKeyboard() {
        UIUtils.closeKeyBoard(getActivity());
        GalsalioEditText.forceClearCurrentTitleView(mAgePickerEditText);
    }

    private void showKeyboard() {
        UIUtils.showKeyBoard(mAgePickerEditText, getActivity());

        // The always-visible soft input mode is applied only if the field actually took focus;
        // otherwise just a warning is logged.
        if (mAgePickerEditText.requestFocus()) {
            DefaultLogger.d(TAG, "showKeyboard - request focus successful");
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            DefaultLogger.w(TAG, "showKeyboard - could not focus");
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        DefaultLogger.d(TAG, "dismiss");
        super.onDismiss(dialog);

        // The callback reaches the host only if the activity implements the interface; other hosts
        // are silently skipped.
        if (getActivity() instanceof OnAgeSelectedListener) {
            OnAgeSelectedListener OnAgeListener = (OnAgeSelectedListener) getActivity();
            OnAgeListener.onAgeGateDialogClosed(mAgeSelected);
        }
        // Bus subscribers are told only about a saved age, never about a dismissal without one.
        if (mAgeSelected)
            GalsalioContext.getInstance().getBusInstance().post(new OnAgeUpdatedEvent());

        // Hide input
        hideKeyboard();
    }


    @Override
    public void onPause() {
        super.onPause();
        DefaultLogger.d(TAG, "onPause");
    }


    // Static methods
    private static void incrementNumberOfTimesShown(Context context) {
        SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(context);

        // Increment number of times this has been shown
        int shown = prefs.getInt("age_gate_shown_count", 0);
        // Read-then-write of the counter; the count is raised when show() is requested, not when
        // the dialog becomes visible.
        prefs.edit().putInt("age_gate_shown_count", shown + 1).apply();
    }


    /**
     * @return whether the age gate dialog should be displayed
     */
    public static boolean shouldBeShown(final Context context) {
        boolean show;
        // Returns false before GalsalioContext is initialized or when context is null.
        if (GalsalioContext.isInitialized() && context != null) {
            SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(context);

            if (TEST_MODE) {
                // Reset counters to test this
                prefs.edit().remove("age_gate_shown_count").
                        remove("age_gate").apply();
                // Example: with no "age_gate" key, counts 0 and 1 return true, and after two
                // show() calls the count is 2 and this returns false.
                show = true;
            } else if (prefs.contains("age_gate")) {
                // Has already selected age once
                show = false;
            } else if (prefs.getInt("age_gate_shown_count", 0) >= 2) {
                // It has been shown twice and didn't press ok (else age would be set)
                show = false;
            } else {
                show = true;
            }
        } else {
            show = false;
        }

        return show;
    }


    /** The same dialog over an activity, for hosts without a fragment. */
    public static void show(FragmentActivity activity) {
        // The tag lookup keeps a second dialog from stacking, and the counter is raised only when
        // one is actually added.
        if (activity.getSupportFragmentManager().findFragmentByTag("AgeGateDialog") == null) {
            // commitAllowingStateLoss lets the add go through even after the host's state has been
            // saved.
            activity.getSupportFragmentManager().beginTransaction().add(new AgeGateDialog(), "AgeGateDialog").commitAllowingStateLoss();
            incrementNumberOfTimesShown(activity);
        }
    }

    public static void show(Fragment fragment) {
        // Uses the fragment's own FragmentManager, so the tag check only sees dialogs added
        // through that same manager.
        boolean isAlreadyShowing = fragment.getFragmentManager().findFragmentByTag("AgeGateDialog") != null;
        if (!isAlreadyShowing) {

            AgeGateDialog ageDialog = new AgeGateDialog();

            // To prevent lifecycle error on some cases
            FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
            ft.add(ageDialog, "AgeGateDialog");
            ft.commitAllowingStateLoss();

            incrementNumberOfTimesShown(fragment.getContext());
        }
    }

}
