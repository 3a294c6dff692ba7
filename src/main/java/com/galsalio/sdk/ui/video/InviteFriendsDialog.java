/*
 * Shows a dialog grid of apps that can send a plain-text invite, three per row, and launches the
 * chosen app with a prepared share intent. onCreateView first reads the activity's resources, then
 * builds an ACTION_SEND intent with the invite subject and a body containing the current user's
 * name, and asks SharingAppListSorting for the apps that match it. The app list and the intent are
 * kept in fields shared with the inner ViewHolder, which on a click records the choice and aims
 * the intent at the selected app's component. The inner adapter creates the SharingDialogHelper
 * that supplies each button's icon, label and background colour. The dialog dismisses itself
 * whenever it is paused.
 */
package com.galsalio.sdk.ui.video;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.share.SharingAppListSorting;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.video.controller.SharingDialogHelper;
import com.galsalio.sdk.utils.MaterialAnimations;

import java.util.List;

public class InviteFriendsDialog extends DialogFragment {

    //Layout managers
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    //adapter
    private inviteDialogAdapter mAdapter;
    //sharing helper to return app icon and find app names
    private SharingDialogHelper mSharingDialogHelper;


    /**
     * Filled in onCreateView and shared by the adapter and the ViewHolder, which both index it by
     * adapter position, so a position means the same app in both.
     */
    private List<SharingAppInfo> mAppInfoList;
    /**
     * Built as a side effect of getAppInfoList; each click overwrites its component with the newly
     * chosen app before launching it.
     */
    private Intent mIntent;
    /**
     * Must be set before getAppInfoList runs, because the invite subject and body are read from
     * it.
     */
    private Resources mResources;

    /**
     * Column count passed to the GridLayoutManager.
     */
    private int mAppsPerRow = 3;

    private TextView mTitleTextView;

    //log
    private static final String TAG = DefaultLogger.makeLogTag(InviteFriendsDialog.class);

    /**
     * The arguments bundle is empty; the dialog takes everything it needs from the current user
     * and the resources.
     */
    public static InviteFriendsDialog newInstance() {

        Bundle args = new Bundle();
        InviteFriendsDialog fragment = new InviteFriendsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    //methods that returns app list
    public List<SharingAppInfo> getAppInfoList(Context context) {

        // Spaces in the username become %20 before it is formatted into the body, so "ab cd" is
        // written as "ab%20cd"; a null current user or username throws NullPointerException here.
        String myUsername = GalsalioContext.getInstance().getCurrentUser().getUsername().replace(" ", "%20");

        SharingAppListSorting appSorter = new SharingAppListSorting(context);

        // The app list below is resolved from this same intent, which the ViewHolder later
        // launches.
        mIntent = new Intent(android.content.Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        mIntent.putExtra(Intent.EXTRA_SUBJECT, mResources.getString(R.string.z2_myfeed_empty_invite_title));
        mIntent.putExtra(Intent.EXTRA_TEXT, String.format(mResources
                .getString(R.string.z2_myfeed_empty_invite_body), myUsername));

        List<SharingAppInfo> appInfoList = appSorter.getAppList(mIntent);

        return appInfoList;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must come before getAppInfoList, which reads the invite strings through mResources.
        mResources = getActivity().getResources();
        mAppInfoList = getAppInfoList(getActivity());
        View view = inflater.inflate(R.layout.dialog_sharing, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.app_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mTitleTextView = (TextView) view.findViewById(R.id.txt_share);
        mTitleTextView.setText(R.string.z2_myfeed_empty_dialog_title);

        mLayoutManager = new GridLayoutManager(view.getContext(), mAppsPerRow);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new inviteDialogAdapter(mAppInfoList, getActivity());

        mRecyclerView.setAdapter(mAdapter);

        // Window features such as FEATURE_NO_TITLE can only be requested before the dialog's
        // content is set, which in a DialogFragment happens after onCreateView returns.
        setProperties();

        return view;
    }

    private void setProperties()
    {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setTitle(mResources.getString(R.string.z2_myfeed_empty_dialog_title));
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Dismissing on pause means the dialog does not survive leaving the screen, including when
        // a share app is launched; a failure while dismissing is only logged.
        try{
            this.dismiss();
        }catch (Exception e){
            DefaultLogger.e(TAG, e);
        }
    }

    @Override
    public void onResume()
    {

        super.onResume();
        // Applied in onResume, after the dialog window exists, so the dimension-based size and
        // centring replace the layout's own size each time the dialog returns to the foreground.
        Window window = getDialog().getWindow();
        window.setLayout((int) getResources().getDimension(R.dimen.share_more_dialog_width),
                (int)getResources().getDimension(R.dimen.share_more_dialog_height));
        window.setGravity(Gravity.CENTER);
    }


    /**
     * Non-static so it can read the dialog's app list and share intent; the whole inflated button
     * layout is the click target.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public RelativeLayout mBtnLayOut;

        public ViewHolder(RelativeLayout view)
        {
            super(view);
            mBtnLayOut = view;
            mBtnLayOut.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The tracking name of the tapped app is sent both as a navigation event and as an
            // invite event of type URL.
            String appName = mAppInfoList.get(getAdapterPosition()).getTrackingName();
            GalsalioContext.getInstance().getTracker().trackAdjust(AdjustEvent.INVITE_SHARE_URL(appName));
            GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsEvent.INVITE(GalsalioConstants.InviteType.URL, appName));

            //current item
            int pos = getAdapterPosition();
            SharingAppInfo app = mAppInfoList.get(pos);

            //Target the selected app and start its activity
            mIntent.setComponent(app.getComponent());

            // Launches the share intent now aimed at a single app; the resulting pause dismisses
            // this dialog.
            MaterialAnimations.launchActivityWithTransition(getActivity(), mIntent);
        }
    }

    /**
     * Its constructor also creates the dialog's mSharingDialogHelper from the same list, so the
     * helper exists only once the adapter is built.
     */
    class inviteDialogAdapter extends RecyclerView.Adapter<ViewHolder>
    {
        List<SharingAppInfo> appList;


        public inviteDialogAdapter(List<SharingAppInfo> appList, Context context)
        {
            super();
            this.appList = appList;
            mSharingDialogHelper = new SharingDialogHelper(appList, context, null);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Inflated without a parent, so the layout_ attributes on the layout root are not
            // applied and the grid supplies default layout params.
            RelativeLayout btnLayout = (RelativeLayout) inflater.inflate(R.layout.view_sharing_more_btn, null);
            ViewHolder vh = new ViewHolder(btnLayout);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

                bindMoreSharingDialog(holder, position);

        }

        private void bindMoreSharingDialog(ViewHolder holder, int position) {

            //button icon
            ImageButton btn = (ImageButton) holder.mBtnLayOut.findViewById(R.id.sharing_item_img);
            // Every helper call takes the list position, so icon, label and colour all describe
            // the app at that index.
            mSharingDialogHelper.setIconProperties(btn,position);
            //set app icon for each sharing button
            mSharingDialogHelper.setAppIcon(btn, position);

            //sets sharing button text
            mSharingDialogHelper.setAppText(holder.mBtnLayOut, position);

            //set button background color
            int color = mSharingDialogHelper.setAppIconBackground(position);

            RelativeLayout btnLayout = (RelativeLayout)holder.mBtnLayOut.findViewById(R.id.btn_layout);
            // The round drawable is set again on each bind and then recoloured; the cast below
            // requires that this resource inflates to a GradientDrawable.
            btnLayout.setBackgroundResource(R.drawable.sharing_btn_round_view);
            GradientDrawable background = (GradientDrawable) btnLayout.getBackground();
            background.setColor(color);

        }

        @Override
        public int getItemCount() {
            // Counts the list handed to the constructor, which is the same list the ViewHolder
            // indexes.
            return appList.size();
        }
    }

}
