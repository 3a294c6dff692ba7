/*
 * Backs the profile body pager with an ordered list of page entries, each pairing a fragment with
 * its tab title. setFragments fills that list from the current user: a private-videos page first
 * unless the user is an external logged user, then the published-videos page. It then notifies the
 * pager. getItem, getCount, getPageTitle and getItemPosition all read the same list, so there are
 * no pages until setFragments has run.
 */
package com.galsalio.sdk.ui.profiles.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tabnav.UserProfileFragment;
import com.galsalio.sdk.ui.profiles.views.PublicVideosFragment;
import com.galsalio.sdk.ui.video.list.PrivateVideosFragment;

import java.util.ArrayList;
import java.util.List;

public class UserProfileBodyAdapter extends FragmentPagerAdapter {

    public static final String TAG = DefaultLogger.makeLogTag(UserProfileBodyAdapter.class);
    /**
     * List order is page order: index 0 is private videos for non-external users, and otherwise
     * the published page.
     */
    private List<UserProfileBodyFragment> mFragments = new ArrayList<UserProfileBodyFragment>();
    PrivateVideosFragment mPrivateVideosFragment;
    PublicVideosFragment mPublicVideosFragment;
    private Context mContext;
    private GalsalioUser mUser;

    public UserProfileBodyAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    public Fragment getItem(int index) {
        return mFragments.get(index).fragment;
    }

    public int getCount() {
        return mFragments.size();
    }

    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).title;
    }

    /**
     * Maps a fragment back to its index by identity. A fragment not in the list gives
     * POSITION_NONE, which makes the pager drop that page on the next notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < mFragments.size(); i++) {
            if (mFragments.get(i).fragment == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    /**
     * Entries are appended to the current list; nothing is removed first.
     */
    public void setFragments() {
        DefaultLogger.d(TAG, "setCategories");
        mPublicVideosFragment = new PublicVideosFragment();
        UserProfileBodyFragment publicVideoFragment = new UserProfileBodyFragment(mPublicVideosFragment, mContext.getResources().getString(R.string.galsalio_userprofile_published_tab_title));
        mUser = UserProfileFragment.getCurrentGalsalioUser();
        // External users get only the published page. For other users the private entry is added
        // before it, which keeps the private page at index 0.
        if (mUser.getType() != GalsalioUser.UserType.EXTERNAL_LOGGED_USER) {
            mPrivateVideosFragment = new PrivateVideosFragment();
            UserProfileBodyFragment privateVideoFragment = new UserProfileBodyFragment(mPrivateVideosFragment, mContext.getResources().getString(R.string.galsalio_video_username_private));
            mFragments.add(privateVideoFragment);
        }
        mFragments.add(publicVideoFragment);
        DefaultLogger.i(TAG, "notifyDataSetChanged");
        notifyDataSetChanged();
    }

    private static class UserProfileBodyFragment {
        public String title;
        public Fragment fragment;

        private UserProfileBodyFragment(Fragment fragment, String title) {
            this.title = title;
            this.fragment = fragment;
        }
    }
}
