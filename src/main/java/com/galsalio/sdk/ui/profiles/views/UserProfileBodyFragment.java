/*
 * Hosts the user profile tabs. onCreateView inflates the layout and hands its TabLayout, its
 * ViewPager and the child fragment manager to a UserProfileUIController. The controller must be
 * supplied through setUpUserProfileController before the view is created, or that call throws
 * NullPointerException. The focused tab index is written in onSaveInstanceState and read back in
 * onActivityCreated.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileUIController;

/**
 * Body of the user profile screen, hosting the tabs and their pager.
 */

public class UserProfileBodyFragment extends Fragment {

    /**
     * Not kept in the saved state, so a fragment the system recreates needs the controller
     * supplied again before onCreateView.
     */
    private UserProfileUIController mUserProfileController;
    /**
     * Index of the focused tab, PUBLIC_TAB_INDEX by default. It is saved and restored under
     * "EXTRA_GO_TO_PROFILE_LIST" with the same default.
     */
    private int mFocusedTabIndex = UserProfileUIController.PUBLIC_TAB_INDEX;


    public static UserProfileBodyFragment newInstance() {

        Bundle bundle = new Bundle();
        UserProfileBodyFragment fragmentInstance = new UserProfileBodyFragment();
        fragmentInstance.setArguments(bundle);
        return fragmentInstance;
    }


    public void setUpUserProfileController(UserProfileUIController userProfileController) {
        this.mUserProfileController = userProfileController;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_profile_body, container, false);

        TabLayout mTabs = (TabLayout) view.findViewById(R.id.userProfileTabLyt);
        ViewPager mPager = (ViewPager) view.findViewById(R.id.user_profile_pager);


        // Passing the child fragment manager nests the pager's pages inside this fragment.
        mUserProfileController.setUpUI(mTabs, mPager, getChildFragmentManager());

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("EXTRA_GO_TO_PROFILE_LIST", mFocusedTabIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Falls back to PUBLIC_TAB_INDEX if the key is missing.
            mFocusedTabIndex = savedInstanceState.getInt("EXTRA_GO_TO_PROFILE_LIST",
                    UserProfileUIController.PUBLIC_TAB_INDEX);

        }

    }


}//end of fragment
