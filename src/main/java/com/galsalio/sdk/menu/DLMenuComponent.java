/*
 * Installs a navigation drawer and toolbar into an AppCompatActivity and passes drawer and
 * action-bar selections to a TopMenuCallback as item ids. setContentView has to run first: it puts
 * the drawer layout in place, inflates the screen layout into content_frame and calls initDL.
 * Until initDL sets mDrawerEnabled, the option, key and title handlers do nothing and return
 * false. The activity forwards its lifecycle and menu callbacks here. Items, adapter, shadow and
 * drawer descriptions come from the shared DLActivityConfiguration, which also receives the
 * logged-in user's name and icon from updateLoginInfo.
 */
package com.galsalio.sdk.menu;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.parse.UserIconLoader;

public class DLMenuComponent implements TopMenuComponent {

    private static final String TAG = DefaultLogger.makeLogTag(DLMenuComponent.class);

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ImageView mShadows;

    private TextView mCustomActionbarTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private TopMenuCallback mCallback;
    private AppCompatActivity mActivity;
    private Toolbar mToolbar;
    /**
     * Inflated by onCreateOptionsMenu only after addActionbar has also set mUseActionbar.
     */
    private int mActionbarMenuResId = 0;
    private boolean mUseActionbar = false;
    /**
     * Becomes true only in initDL, so it also guarantees that mDrawerLayout, mDrawerList and
     * mDrawerToggle exist for the methods that check it.
     */
    private boolean mDrawerEnabled = false;
    /**
     * Last id passed to highlightItemById; 0 means none. Because it is kept even when the list is
     * missing, setContentView and syncState can apply it again later.
     */
    private int mHighlightedId = 0;

    /**
     * Title restored when the drawer closes; setTitle replaces it, while mDrawerTitle keeps the
     * activity title captured in initDL and is shown while the drawer is open.
     */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    private DLActivityConfiguration mDLConfig;

    public DLMenuComponent(AppCompatActivity activity, DLActivityConfiguration config) {
        mActivity = activity;
        mDLConfig = config;
    }

    /** A drawer with no items of its own; the screen's actionbar menu still goes to the callback. */
    public DLMenuComponent(AppCompatActivity activity) {
        this(activity, DLActivityConfiguration.getConfiguration(activity, R.menu.menu_empty));
    }

    /**
     * Does nothing when no Parse user is logged in. It also does nothing when that user's name
     * already matches the configuration's stored user and the icon loader reports no reload is
     * needed. Otherwise it fetches the icon asynchronously.
     */
    private void updateLoginInfo() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            if (TextUtils.equals(user.getUsername(), mDLConfig.getCurrentUser()) &&
                    !UserIconLoader.needsReload())
                return;

            UserIconLoader iconLoader = new UserIconLoader();
            DefaultLogger.d("DLIcon", "load icon");

            // The listener reads the current user again because it may have logged out before the
            // icon arrives. On failure only the username is stored.
            iconLoader.getPrivateUserIcon(ParseUser.getCurrentUser(), new UserIconLoader.OnUserIconListener() {
                @Override public void onIcon(String icon, boolean success) {
                    DefaultLogger.d("DLIcon", "on icon loaded - " + success + "  icon?=" + (icon != null));
                    ParseUser current = ParseUser.getCurrentUser();
                    if (current == null) return;
                    if (success) {
                        mDLConfig.setLoginInfo(current.getUsername(), icon);
                    } else {
                        mDLConfig.setLoginInfo(current.getUsername());
                    }
                }
            });

        }
    }

    /**
     * Must be called before the activity's options menu is created, because onCreateOptionsMenu
     * reads these fields then.
     */
    public void addActionbar(int actionbarMenuResId) {
        mActionbarMenuResId = actionbarMenuResId;
        mUseActionbar = true;
    }

    @Override
    public void setCallback(TopMenuCallback callback) {
        this.mCallback = callback;
    }

    @Override
    @TargetApi(21)
    public void setContentView(int mainLayoutResId) {

        // Sets the drawer layout only when content_frame is not already present, so an activity
        // whose own layout already contains the frame keeps it.
        if (mActivity.findViewById(R.id.content_frame) == null) {
            mActivity.setContentView(R.layout.drawer_layout);
        }

        mToolbar  = (Toolbar) mActivity.findViewById(R.id.galsalio_toolbar);
        mShadows  = (ImageView) mActivity.findViewById(R.id.toolbar_fake_shadows);

        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);

        mDrawerList = (ListView) mActivity.findViewById(R.id.left_drawer);

        // If this throws NoClassDefFoundError, the method returns before the main layout is
        // inflated and before initDL. The drawer then stays disabled and every handler falls
        // through to returning false.
        try {
            mActivity.setSupportActionBar(mToolbar);
        } catch (NoClassDefFoundError ex) {
            DefaultLogger.e(TAG, "Samsung 4.4.2 Toolbar bug!", ex);
            return;
        }

        FrameLayout container = (FrameLayout) mActivity.findViewById(R.id.content_frame);
        mActivity.getLayoutInflater().inflate(mainLayoutResId, container, true);

        initDL();

        // Applies a highlight requested before the list view existed; highlightItemById only
        // recorded the id then.
        if (mHighlightedId > 0) {
            highlightItemById(mHighlightedId);
        }
    }



    public boolean isSideNaviOpen() {
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void openSideNavigation() {
        mDrawerLayout.openDrawer(mDrawerList);
    }

    private void initDL() {

        mDrawerEnabled = true;

        // Both titles start as the activity title, captured before the custom view below clears
        // it.
        mTitle = mDrawerTitle = mActivity.getTitle();

        mDrawerList.setAdapter(mDLConfig.getBaseAdapter());
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        initDrawerShadow();

        ActionBar actionBar = mActivity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom_view);
            View customActionbar = actionBar.getCustomView();

            mCustomActionbarTitle = ((TextView) customActionbar.findViewById(R.id.actionbar_title));
            mCustomActionbarTitle.setText(mActivity.getTitle());


            // the title is shown by the custom view, so clear the activity title
            mActivity.setTitle("");

            // Tapping the custom title view opens or closes the drawer, the same as the home
            // button.
            View.OnClickListener toggleDrawerListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawer();
                }
            };

            customActionbar.setOnClickListener(toggleDrawerListener);
        }


        DefaultLogger.d(TAG, String.format("toolbar l=%d r=%d", mToolbar.getContentInsetLeft(), mToolbar.getContentInsetRight()));
        DefaultLogger.d(TAG, "toolbar nav=" + mToolbar.getNavigationIcon());

        // make the toolbar content insets symmetric
        int maxInset = Math.max(mToolbar.getContentInsetLeft(), mToolbar.getContentInsetRight());
        mToolbar.setContentInsetsAbsolute(maxInset, maxInset);


        // On each open or close the toggle swaps the displayed title and invalidates the options
        // menu, which makes onPrepareOptionsMenu hide or show the configured items.
        mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, mToolbar,
                mDLConfig.getDrawerOpenDesc(), mDLConfig.getDrawerCloseDesc()) {

            @Override
            public void onDrawerClosed(View view) {
                DefaultLogger.d(TAG, "onDrawerClosed");
                setActionbarTitle(mTitle);
                ActivityCompat.invalidateOptionsMenu(mActivity);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                DefaultLogger.d(TAG, "onDrawerOpened");
                setActionbarTitle(mDrawerTitle);
                ActivityCompat.invalidateOptionsMenu(mActivity);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        DefaultLogger.d(TAG, "initDL");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true even when nothing was inflated.
        if (mUseActionbar) mActivity.getMenuInflater().inflate(mActionbarMenuResId, menu);

        return true;
    }

    protected void initDrawerShadow() {
        mDrawerLayout.setDrawerShadow(mDLConfig.getDrawerShadow(), GravityCompat.START);
    }

    @Override
    public void syncState() {

        DefaultLogger.d(TAG, "syncState " + mDrawerEnabled + " -- enabled=" + (mDrawerToggle != null && mDrawerToggle.isDrawerIndicatorEnabled()) +
            " -- isOpen=" + (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)));

        if (mDrawerEnabled) {

            // When the drawer is already open at sync time, each drawer child is given a fresh
            // copy of its layout params before the toggle is re-synced.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                resetDrawerToggleParams();
            }

            if (mHighlightedId > 0) {
                highlightItemById(mHighlightedId);
            }

            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.syncState();
        }

        updateLoginInfo();

    }

    /**
     * Replaces every child's DrawerLayout.LayoutParams with a copy built from it. Setting params
     * requests a new layout, and children with other param types are left alone.
     */
    private void resetDrawerToggleParams() {
        for (int i = 0; i < mDrawerLayout.getChildCount(); ++i) {
            final View v = mDrawerLayout.getChildAt(i);
            if (v.getLayoutParams() instanceof DrawerLayout.LayoutParams) {
                DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) v.getLayoutParams();
                v.setLayoutParams(new DrawerLayout.LayoutParams(lp));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle exists only after initDL, so the check also prevents a null dereference
        // before setContentView.
        if (mDrawerEnabled)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /** Called whenever the options menu is invalidated */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide some options depending of the actionbar state ie: drawer
        if (mDrawerEnabled && 
                mDLConfig.getActionMenuItemsToHideWhenDrawerOpen() != null) {
            // If the nav drawer is open, hide action items related to the content view
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
            // Each configured id is shown only while the drawer is closed. This runs again after
            // every invalidation from the toggle callbacks.
            for (int iItem : mDLConfig.getActionMenuItemsToHideWhenDrawerOpen()) {
                menu.findItem(iItem).setVisible(!drawerOpen);
            }
        }
        // Returns false in every case, including after changing item visibility.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DefaultLogger.d(TAG, "onOptionsItemSelected " + item.getItemId());
        boolean handled = false;

        if (mDrawerEnabled) {
            // Home toggles the drawer. Other items are forwarded only when addActionbar was used,
            // and they count as handled even if no callback is set.
            if (item.getItemId() == android.R.id.home) {
                toggleDrawer();
                handled = true;
            } else if (mUseActionbar) {
                if (mCallback != null)
                    mCallback.onTopMenuItemSelected(item.getItemId());

                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onMenuKeyDown() {
        boolean handled = false;
        if (mDrawerEnabled) {
            toggleDrawer();
            handled = true;
        }
        return handled;
    }

    private void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    protected DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /** Notifies the callback of the selected item and closes the drawer */
    public void selectItem(int position) {

        DefaultLogger.d(TAG, "selectItem " + position );

        // The click position indexes the nav items array directly, so the adapter's rows must be
        // in the same order as getNavItems.
        DLItem selectedItem = mDLConfig.getNavItems()[position];
        
        if (mCallback != null) {
            mCallback.onTopMenuItemSelected(selectedItem.getId());
        }

        // Close the drawer
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
            mDrawerLayout.closeDrawer(mDrawerList);
    }

    public void highlightItemById(int id) {

        DefaultLogger.d(TAG, "highlightItemById - " + id + "   drawerList?=" + (mDrawerList != null));

        mHighlightedId = id;
        if (mDrawerList != null) {
            mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Checks the first item whose id matches. If no id matches, the list's checked row
            // stays as it was.
            for (int pos=0; pos<mDLConfig.getNavItems().length; pos++) {
                DLItem item = mDLConfig.getNavItems()[pos];
                if (item.getId() == id) {
                    DefaultLogger.d(TAG, "highlightItemById pos=" + pos + " item=" + item.getLabel());
                    mDrawerList.setItemChecked(pos, true);
                    break;
                }
            }
        }
    }




    @Override
    public boolean setTitle(CharSequence title) {
        boolean handle = false;

        // mTitle keeps the text as given; only the displayed text is upper-cased, so "Videos"
        // appears as "VIDEOS".
        if (mDrawerEnabled) {
            mTitle = title;
            setActionbarTitle(title.toString().toUpperCase());
            handle = true;
        }

        return handle;
    }

    /**
     * Prefers the custom title view made in initDL and falls back to the support action bar's own
     * title when it is absent.
     */
    private void setActionbarTitle(CharSequence title) {
        if (mCustomActionbarTitle != null) {
            mCustomActionbarTitle.setText(title);
            return;
        }
        mActivity.getSupportActionBar().setTitle(title);
    }

    /**
     * Only ever makes the shadow visible; passing false leaves it as it is.
     */
    public void applyShadows(boolean show) {
        if (mShadows!=null && show) {
            mShadows.setVisibility(View.VISIBLE);
        }
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }
}
