/*
 * Builds the profile screen from the hosting activity's intent: a non-empty external-user extra
 * selects another user's profile, otherwise the logged-in Parse user or an anonymous user is
 * loaded into the shared profile user and handed to the UI controller. onCreateView runs its three
 * init steps in a fixed order, creating controllers first because loading the user calls into the
 * UI controller. On the first resume inside a standalone profile activity with nobody logged in,
 * it opens the login screen for a result. Any app bar scroll closes the options dropdown, and the
 * public toolbar and tab methods let the host drive the view once it exists.
 */
package com.galsalio.sdk.tabnav;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileHelper;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileUIController;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoMainEventHandler;
import com.galsalio.sdk.ui.video.views.MoreOptsDialog;
import com.galsalio.sdk.utils.MaterialAnimations;

/**
 * Shows a user's profile. The profile user sits in a static field, so every instance shares it,
 * and the last one to load or refresh it decides what getCurrentGalsalioUser returns.
 */
public class UserProfileFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener,
    UserProfileHelper.IOnUserLogOutInterface {
  public final static String TAG = DefaultLogger.makeLogTag(UserProfileFragment.class);
  public final static String EXTRA_EXTERNAL_USER = "EXTRA_EXTERNAL_USER";
  public final static String EXTRA_AUTO_PLAY_VIDEO = "EXTRA_AUTO_PLAY_VIDEO";
  public final static String EXTRA_FRESH_LAUNCH = "EXTRA_FRESH_LAUNCH";
  public final static String EXTRA_GO_TO_PROFILE_LIST = "EXTRA_GO_TO_PROFILE_LIST";
  private static final String USER_TAG = "USER_TAG";
  private static final String USER_UI_STATE = "USER_UI_STATE";
  public static final String IS_EXTERNAL_USER = "IS_EXTERNAL_USER";
  /**
   * Written by initUserData and refreshUser and read through getCurrentGalsalioUser, so it stays
   * null until some instance has created its view.
   */
  private static GalsalioUser PROFILE_USER = null;
  /**
   * True only when the profile shown belongs to another user and the referral tracker reports an
   * invite; it lets onResume send a logged-out viewer of that external profile to login.
   */
  public boolean invitedByUserProfile = false;
  private UserProfileUIController mUiController;
  private RelativeLayout mNavigationBar;
  private View mCurrentView;
  private AppBarLayout mAppBarLyt;
  private boolean mIsExternalUserProfile;
  /**
   * Cleared on the first onResume so the login redirect runs at most once per fragment; it is
   * saved and restored so a recreated fragment does not redirect again.
   */
  private boolean mIsFirstTime = true;
  private Intent mIntent;
  private MoreOptsDialog mUserOpts;
  private VideoMainEventHandler mEventHandler;
  private UserProfileHelper mUserProfileHelper;

  /**
   * The argument bundle stays empty; the fragment takes its input from the host activity's intent
   * instead.
   */
  public static UserProfileFragment newInstance() {
    Bundle args = new Bundle();

    UserProfileFragment fragment = new UserProfileFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public static GalsalioUser getCurrentGalsalioUser() {
    return PROFILE_USER;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mCurrentView = inflater.inflate(R.layout.activity_user_profile, container, false);

    // Needs an attached activity; an empty or missing extra leaves the flag unchanged, so a value
    // set earlier through setIsExternalUser still holds.
    mIntent = getActivity().getIntent();
    String externalUser = mIntent.getStringExtra(EXTRA_EXTERNAL_USER);
    if (!TextUtils.isEmpty(externalUser)) {
      mIsExternalUserProfile = true;
    }

    // Order matters: initUserData uses mUiController and mIntent, and initContentView needs the
    // inflated view.
    initControllers();
    initUserData();
    initContentView();

    GalsalioContext.tracker().sendView(TrackingInfo.Screen.PROFILE.name());
    return mCurrentView;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    //Only track Adjust when user is actually viewing the tab (And not during TabNavigation init)
    if (isVisibleToUser) {
      GalsalioContext.tracker().trackAdjust(AdjustEvent.NAV_USER_PROFILE);
    }
  }

  private void initControllers() {
    // Throws ClassCastException unless the host activity extends BaseEntryPointActivity.
    mUiController = new UserProfileUIController((BaseEntryPointActivity) getActivity());
    mEventHandler = new VideoMainEventHandler(getActivity());
    mUserProfileHelper = new UserProfileHelper();
  }

  private void initContentView() {
    if (mCurrentView != null) {
      mUserOpts = (MoreOptsDialog) mCurrentView.findViewById(R.id.userOptsDropdown);


      mAppBarLyt = (AppBarLayout) mCurrentView.findViewById(R.id.appBarLyt);
      // Registers this fragment for app bar offset changes; onDestroy removes it again.
      mAppBarLyt.addOnOffsetChangedListener(this);
    }
  }

  private void initUserData() {
    // Computed with the flag from onCreateView, so it is false whenever the profile is the
    // viewer's own.
    invitedByUserProfile = GalsalioContext.getInstance().getReferralTracker().isGalsalioInvited() && mIsExternalUserProfile;

    if (mIsExternalUserProfile) {
      // Load any other user's profile
      String user = mIntent.getStringExtra(EXTRA_EXTERNAL_USER);
      PROFILE_USER = new GalsalioUser(user);

      // Localytics - Profile Screen (External User)
      GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.PROFILE_EXTERNAL());
    } else if (ParseUser.getCurrentUser() != null) {
      // Load current user's profile
      PROFILE_USER = new GalsalioUser(ParseUser.getCurrentUser().getUsername());
    } else {
      // Load current user who's not yet logged in
      PROFILE_USER = new GalsalioUser(null);
    }

    // Runs after PROFILE_USER is assigned, so the controller sees the user chosen above.
    mUiController.initUserProfile();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Both flags are saved so a recreated fragment neither repeats the login redirect nor forgets
    // that it shows an external profile.
    outState.putBoolean(USER_UI_STATE, mIsFirstTime);
    outState.putBoolean(IS_EXTERNAL_USER, mIsExternalUserProfile);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (null != savedInstanceState) {
      // Restore UI state
      mIsFirstTime = savedInstanceState.getBoolean(USER_UI_STATE, true);
      // A missing key defaults to true, treating the profile as external; this runs after
      // onCreateView, so the restored value reaches onResume's login check but not the user
      // initUserData already loaded.
      mIsExternalUserProfile = savedInstanceState.getBoolean(IS_EXTERNAL_USER, true);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // In the home screen the Discover tab's handler serves every card; a profile screen of its own
    // needs this one.
    if (getActivity() instanceof UserProfileActivity) VideoEventBus.get().register(mEventHandler);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Mirrors onStart, keeping registration balanced across each start and stop.
    if (getActivity() instanceof UserProfileActivity) VideoEventBus.get().unregister(mEventHandler);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mIsFirstTime) {
      mIsFirstTime = false;
      // The User isn't logged in so go to the log in page.
      // Make sure that the current user's profile doesn't start to log in if he's coming
      // from the profile of an external user.
      if (ParseUser.getCurrentUser() == null && (!mIsExternalUserProfile || invitedByUserProfile)) {
        // Only a standalone profile activity redirects; inside a tab host nothing is launched,
        // though the first-time flag is still cleared.
        if (getActivity() instanceof UserProfileActivity) {
          String source = "";
          if (mIntent.hasExtra("Source")) {
            source = mIntent.getStringExtra("Source");
          }
          // Launched for a result with request code 111, so the activity receives the login
          // outcome in onActivityResult.
          Intent intent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(getActivity());
          intent.putExtra("Source", mUserProfileHelper.getSourceExtra());
          MaterialAnimations.launchActivityForResultWithTransition(getActivity(), intent, 111);
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    if (mAppBarLyt != null) {
      // Removing the listener drops the app bar's reference to this fragment.
      mAppBarLyt.removeOnOffsetChangedListener(this);
    }
    super.onDestroy();
  }

  @Override
  public void onLogOutClicked() {
    // TODO log out clicked
  }

  @Override
  public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    // Any offset change, collapsing or expanding, closes the dropdown if it was found in the
    // layout.
    if(mUserOpts != null){
      mUserOpts.closeMoreOptsDialog();
    }
  }

  public void expandToolbar(){
    if(mAppBarLyt != null){
      mAppBarLyt.setExpanded(true,true);
    }
  }

  public void hideToolbar(){
    if(mAppBarLyt != null){
      mAppBarLyt.setExpanded(false,true);
    }
  }

  public void navigateToTab(int pos){
    if(mUiController != null){
      mUiController.navigateTo(pos);
    }
    // mIntent is set only in onCreateView, so the toolbar collapses only after the view exists;
    // the tab switch needs only the controller.
    if(mIntent != null){
      hideToolbar();
    }
  }

  public void refreshUser(GalsalioUser newUserProfile){
    // Replaces the user for every instance before the controller rebuilds its child fragments
    // against it.
    PROFILE_USER = newUserProfile;

    if(mUiController != null){
      mUiController.refreshFragments(UserProfileFragment.this);
    }
  }

  public void setIsExternalUser(boolean isExternal) {
    // Affects which profile loads only if called before onCreateView, which overrides it with true
    // whenever the intent carries a non-empty external user.
    mIsExternalUserProfile = isExternal;
  }
}
