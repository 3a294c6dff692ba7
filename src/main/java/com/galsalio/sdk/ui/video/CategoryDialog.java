/*
 * Dialog that lists video categories as radio buttons, pre-checks the one matching the category
 * passed in, and hands the chosen category to a Callbacks listener when Done is pressed.
 * Categories come either from the constructor or, when none were given, from a REST request
 * started in onCreateView. The response is copied and shuffled, then turned into buttons, and
 * until then a progress bar is shown and Done is disabled. The listener comes from setListener or,
 * failing that, from the host activity in onAttach, and it is cleared in onDetach. Without a
 * listener no buttons are created and Done does nothing.
 */
package com.galsalio.sdk.ui.video;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.models.video.VideoCategory;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CategoryDialog extends DialogFragment implements VideoRestAPI.IOnVideoCategoriesListener {

    private static final String TAG = "Galsalio.CategoryDialog";

    /**
     * Id of the category to pre-check; createRadioButtons compares it with each category's id.
     */
    String passedCategoryId = "";

    private ProgressBar progressbar;

    private List<VideoCategory> categories;

    private ScrollView sv;

    Callbacks communicator;

    private RadioGroup rg;

    private Button btnDone;

    /**
     * When true, loadCategories replaces the request locale with a test locale picked from the
     * device language; it must be set before onCreateView, which starts the load.
     */
    public boolean useTestCategories = false;


    public CategoryDialog() {
        // DialogFragments need public non-arg constructor for fragment manager to work properly
    }

    public CategoryDialog(VideoCategory sc) {
        if (sc != null) {passedCategoryId = sc.id;}
    }

    public CategoryDialog(List<VideoCategory> cats, VideoCategory sc) {
        this.categories = cats;
        if (sc != null) {
            passedCategoryId = sc.id;
        }
    }

    public void setListener(Callbacks callback) {
        communicator = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A listener given through setListener takes precedence; the activity is used only as a
        // fallback, and only if it implements Callbacks.
        if(communicator == null) {
            if (activity instanceof Callbacks) {
                communicator = (Callbacks) activity;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // populateCategories and onDoneBtn both check communicator for null, so after detaching
        // they do nothing.
        communicator = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_detail_category_dialog, container);

        // The platform's own title divider and title are looked up by name in the android package;
        // when a name is absent, getIdentifier gives 0 and findViewById gives null, hence the null
        // checks below.
        final int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        final View titleDivider = getDialog().findViewById(titleDividerId);

        if (titleDivider != null) {titleDivider.setBackgroundColor(0xff69b9b4);}

        final int titleId = getResources().getIdentifier("title", "id", "android");
        final View title = getDialog().findViewById(titleId);

        if (title != null) {
            title.setPadding((int) getResources().getDimension(R.dimen.z2_videodetail_category_dialog_text_padding), 0, 0, 0);
            title.setBackgroundColor(Color.WHITE);
        }

        getDialog().setTitle(getString(R.string.z2_videodetail_category_dialog_title));
        getDialog().getWindow().setTitleColor(0xff69b9b4);

        progressbar = (ProgressBar)v.findViewById(R.id.progressBar1);
        sv = (ScrollView)v.findViewById(R.id.scrollview_dialog);
        rg = (RadioGroup)v.findViewById(R.id.category_radioGroup);

        btnDone = (Button)v.findViewById(R.id.category_done_btn);
        Log.d(TAG, "DONEBTN TEXTSIZE: " + btnDone.getTextSize());
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's root view is passed because onDoneBtn looks up the checked button
                // inside it.
                onDoneBtn(rg, getView(), v);
            }
        });

        // A list given to the constructor skips the network request entirely.
        if(categories == null) {
            loadCategories();
        } else {
            showLoading(false);
            populateCategories();
        }

        return v;
    }

    private void loadCategories() {
        showLoading(true);

        // get all categories
        NetworkConfig config = GalsalioContext.getInstance().getConfiguration().generateNetworkConfig();

        if(useTestCategories){
            String locale = Locale.getDefault().getLanguage().toLowerCase();
            if (locale != null && locale.toLowerCase().startsWith("de")) config.locale = "EXde";
            else config.locale = "EXen";
        }

        VideoRestAPI vra = new VideoRestAPI(config);
        // The result arrives through onVideoCategories on this dialog.
        vra.getVideoCategories(0, 1000, this);
    }

    @Override
    public void onVideoCategories(VideoCategoriesQueryResult result) {

        // On failure the loading state is left in place, so the progress bar stays visible and
        // Done stays disabled.
        if (result == null ) {
            Log.e(TAG, "getVideoCategories call failed");
        } else {
            // Copying into a new ArrayList means the shuffle reorders only the copy, and the order
            // on screen differs from one load to the next.
            categories = new ArrayList<VideoCategory>(result.getCategories());

            Collections.shuffle(categories);

            showLoading(false);
            populateCategories();
        }
    }

    private void showLoading(boolean isLoading){
        final int loadingVis = (isLoading) ? View.VISIBLE : View.GONE;
        final int dataVis    = (isLoading) ? View.GONE : View.VISIBLE;

        progressbar.setVisibility(loadingVis);
        sv.setVisibility(dataVis);
        btnDone.setEnabled(!isLoading);
    }

    private void populateCategories() {

        if (communicator != null) {

            RadioGroup.LayoutParams rprms1 = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

            // The fixed dimension replaces the WRAP_CONTENT height given just above.
            rprms1.height = (int) getResources().getDimension(R.dimen.z2_videodetail_category_radio_button_height);

            createRadioButtons(rg, rprms1);

            // On each change the checked button gets the grey highlight and every other button is
            // reset to white; the cast assumes every child of the group is a RadioButton.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Find which radio button is selected
                    for (int i = 0; i < group.getChildCount(); i++) {
                        final RadioButton rb = ((RadioButton) group.getChildAt(i));

                        // check which radio button you have clicked
                        // change the background color of the selected element
                        if (checkedId == rb.getId()) {
                            rb.setBackgroundColor(0xffe4e4e4);
                        }
                        else {
                            // restore default
                            rb.setBackgroundColor(Color.WHITE);
                        }

                    }
                }

            });

            Log.d(TAG, "passedCategoryID: " + passedCategoryId);
        }
    }


    public void onDoneBtn(RadioGroup rg, View v, View btn) {
        if (communicator != null) {
            int id = rg.getCheckedRadioButtonId();

            // RadioGroup reports -1 when nothing is checked; the dialog then closes with no
            // callback and no tracking event.
            if (id != -1) {
                final RadioButton radioBtn = (RadioButton) v.findViewById(id);
                // The tag was set to the VideoCategory in createRadioButtons.
                final VideoCategory catObj = (VideoCategory)radioBtn.getTag();

                GalsalioContext.tracker().sendEvent(new EventInfo(
                        TrackingInfo.UserActions.category_picked, catObj.title));

                // here it checks if the clicked button on the dialog is the done button
                if (btn.getId() == R.id.category_done_btn) {
                    communicator.onCategorySelected(catObj);
                    dismiss();
                }
            } else {
                // here it checks if the clicked button on the dialog is the done button
                if (btn.getId() == R.id.category_done_btn) {
                    dismiss();
                }
            }
        }
    }

    /*
     *
     * Creating the RadioButtons
     *
     */
    void createRadioButtons(RadioGroup rg, RadioGroup.LayoutParams rprms) {
        RadioButton rb;
        // Callers reach this only after categories has been set, either by the constructor or by
        // onVideoCategories.
        Log.d(TAG, categories.toString());

        for (int i = 0; i < categories.size(); i++) {

            // create the RadioButton (RB)
            rb = new RadioButton(rg.getContext());
            rb.setButtonDrawable(this.getResources().getDrawable(R.drawable.custom_radio_btn_selector));
            rb.setTag(categories.get(i));
            Log.d(TAG, "RADIOBUTTON TEXTSIZE: " + rb.getTextSize());
            rb.setText(categories.get(i).title);
            rb.setTextSize(20f);
            rb.setTextColor(0xff666666);

            // add the RB to the RadioGroup
            rg.addView(rb, rprms);

            //set the passed RB on this dialogbox to checked
            final VideoCategory temp = (VideoCategory) rb.getTag();
            if (temp.id.equals(passedCategoryId)) {
                // The highlight is applied by hand because populateCategories adds the change
                // listener only after the buttons exist, so this initial check does not trigger
                // it.
                rb.setChecked(true);
                // highlight the preselected category
                rb.setBackgroundColor(0xffe4e4e4);

            } else {
                rb.setChecked(false);
            }
        }
    }

    /**
     * Implemented by whoever receives the pick, either a listener set through setListener or the
     * host activity.
     */
    public interface Callbacks {
        void onCategorySelected(VideoCategory selectedCategory);
    }
}
