/*
 * Popup that offers a locked story's bundle, showing its thumbnail, headline and price, with
 * buttons to watch an ad or buy. The caller sets the story, which also resolves its bundle, and
 * the controller before the view is built; the story id is saved across recreation and resolved
 * again in onViewCreated. Both action buttons dismiss the popup and pass the story to the
 * controller, and each resume logs an unlock-popup analytics event and, on tablets, gives the card
 * a fixed size.
 */
package com.galsalio.sdk.ui.creator.storyPickerCreator;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.storypicker.StoryPickerController;

public class SPBundleTaskDialog extends DialogFragment {

    private static final String ARG_SHOW_AS_DIALOG = "ARG_SHOW_AS_DIALOG";
    private static final String SELECTED_STORY_ID = "SELECTED_STORY_ID";
    private static final String TAG = DefaultLogger.makeLogTag(SPBundleTaskDialog.class);

    private CharStory mStory;
    private CharBundle mBundle;
    private StoryPickerController mStoryPickerController;

    /**
     * The flag is stored in the arguments so it survives recreation; onCreate applies it, and
     * false lets the fragment be embedded as an ordinary view instead of a dialog.
     */
    public static SPBundleTaskDialog newInstance(boolean showAsDialog) {

        SPBundleTaskDialog fragment = new SPBundleTaskDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_AS_DIALOG, showAsDialog);
        fragment.setArguments(args);
        return fragment;
    }

    public static SPBundleTaskDialog newInstance() {
       return  newInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing flag defaults to showing as a dialog.
            setShowsDialog(args.getBoolean(ARG_SHOW_AS_DIALOG, true));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar; window features have to be requested before the dialog's content is
        // set, which DialogFragment does later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mStory != null) {
            outState.putInt(SELECTED_STORY_ID, mStory.getId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_spbundletask, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View rootView, @Nullable Bundle savedInstanceState) {
        // Restores the story by id; 0, the default when nothing was saved, is skipped. The
        // controller is not saved, so after recreation the action buttons do nothing until
        // setController is called again.
        if (savedInstanceState != null){
            int selectedStoryId = savedInstanceState.getInt(SELECTED_STORY_ID, 0);
            if (selectedStoryId > 0 ) {
                setStory(selectedStoryId);
            }
        }
        View mWatchAdBtn = rootView.findViewById(R.id.watchAdBtn);
        View mWatchClose = rootView.findViewById(R.id.action_close);
        mWatchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        LoadingImageView bundleThumb = (LoadingImageView) rootView.findViewById(R.id.bundle_image_thumb);
        TextView bunldeTitle = (TextView) rootView.findViewById(R.id.bundle_title);
        View buyBtn = rootView.findViewById(R.id.buyBtn);
        // Without a bundle the layout keeps its defaults and only the close button gets a
        // listener.
        if (mBundle != null) {
            bundleThumb.setImageUri(mBundle.thumbnail);
            bunldeTitle.setText(mBundle.headline);
            mWatchAdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWatchBtnClicked();
                }
            });

            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyBtnClicked();
                }
            });

         // Setup the price of the bundle
            TextView bundlePriceView = (TextView) rootView.findViewById(R.id.price);
            String bundlePrice = mBundle.getPrice();
            // The buy button is shown only when the bundle has a non-empty price.
            if(!TextUtils.isEmpty(bundlePrice)){
                bundlePriceView.setText(mBundle.getPrice());
                buyBtn.setVisibility(View.VISIBLE);
            }else{
                buyBtn.setVisibility(View.GONE);
            }
        }
        super.onViewCreated(rootView, savedInstanceState);
    }

    public void setController(StoryPickerController storyPickerController) {
        mStoryPickerController = storyPickerController;
    }

    /**
     * Must run before onViewCreated for the bundle details and buttons to be filled in.
     */
    public void setStory(CharStory story){
        mStory = story;
        ContentJSONModel contentModel = GalsalioContext.getInstance().getContentModel();
        mBundle = contentModel.getBundle(mStory.getBundleId());
    }

    private void setStory(int story){
        ContentJSONModel contentModel = GalsalioContext.getInstance().getContentModel();
        mStory = contentModel.getStory(story);
        mBundle = contentModel.getBundle(mStory.getBundleId());
    }

    private void closeDialog() {
        // dismiss() after the state is saved would throw, so taps outside the resumed state leave
        // the popup open.
        if (isResumed()) {
            dismiss();
        }
    }

    private void onWatchBtnClicked() {
        if (mStoryPickerController != null) {
            // The popup is closed before the controller acts on the chosen story.
            closeDialog();
            mStoryPickerController.onWatchAdSelected(mStory);
        }
    }

    private void onBuyBtnClicked() {
        if (mStoryPickerController != null) {
            closeDialog();
            mStoryPickerController.onBuyBtnSelected(mStory);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs here because getView() is non-null once resumed.
        setTabletLandsLayout();
        if (mBundle != null && mStory != null) {
            // Fires on every resume, so returning to the popup logs the event again.
            GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsEvent.UNLOCK_POPUP(mBundle, mStory));
        }
    }

    private void setTabletLandsLayout() {

        // On tablets the card gets a fixed width and height from dimension resources, centered in
        // its parent.
        if (getResources().getBoolean(R.bool.isTablet)) {
            RelativeLayout creatorCard = (RelativeLayout) getView().findViewById(R.id.creator_card);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.task_card_dialog_width), (int)getResources().getDimension(R.dimen.task_card_dialog_height));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            creatorCard.setLayoutParams(lp);
        }
    }
}
