/*
 * Puts a Toolbar into an AppCompatActivity as its support action bar, places the activity's layout
 * beneath it, and replaces the stock title with a custom title and subtitle view. setContentView
 * must be called first: it installs the toolbar layout, inflates the caller's layout into its
 * content frame and then runs initActionbar, which depends on mToolbar being set. Menu creation,
 * item selection and navigation clicks reach a TopMenuCallback as item ids, with navigation
 * reported as android.R.id.home.
 */
package com.galsalio.sdk.menu;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.utils.MaterialAnimations;

public class ActionbarController implements TopMenuComponent {

    private Toolbar mToolbar;
    private TextView mCustomActionbarTitle;
    private TextView mCustomActionbarSubTitle;
    private TopMenuCallback callback;
    /**
     * True uses actionbar_custom_view with back navigation; false uses
     * actionbar_center_custom_view, hides the toolbar shadow and removes the navigation icon.
     */
    private boolean mShowNavigator;
    private int mMenuResourceId;
    private AppCompatActivity mActivity;

    public ActionbarController(AppCompatActivity activity, int menuResourceId){
        mActivity = activity;
        mMenuResourceId = menuResourceId;
        mShowNavigator = true;
    }

    public ActionbarController(AppCompatActivity activity, int menuResourceId, boolean showHome){
        mActivity = activity;
        mMenuResourceId = menuResourceId;
        mShowNavigator = showHome;
    }

    public Toolbar getToolbarView() {
        return mToolbar;
    }

    private void initActionbar(){
        ActionBar actionBar = mActivity.getSupportActionBar();
        if(actionBar != null){
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            if(mShowNavigator) {
                actionBar.setCustomView(R.layout.actionbar_custom_view);
            }else
                actionBar.setCustomView(R.layout.actionbar_center_custom_view);
            View customActionbar = actionBar.getCustomView();

            // Without the navigator, the custom view is stretched to the toolbar's full width.
            if(!mShowNavigator){
                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
                customActionbar.setLayoutParams(layoutParams);
            }

            mCustomActionbarTitle = (TextView) customActionbar.findViewById(R.id.actionbar_title);
            mCustomActionbarTitle.setText(mActivity.getTitle());
            // Clears the activity title so the toolbar shows only the custom title copied just
            // above; later titles go through setTitle.
            mActivity.setTitle("");

            mCustomActionbarSubTitle = (TextView) customActionbar.findViewById(R.id.actionbar_subtitle);

            if(mShowNavigator){
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Finishes the activity before notifying the callback, so the callback
                        // runs while the activity is already finishing.
                        MaterialAnimations.finishActivityWithTransition(mActivity);
                        if (callback != null)
                            callback.onTopMenuItemSelected(android.R.id.home);
                    }
                });
            }

            // Any exception while reading the configuration leaves the subtitle untouched; the
            // text is set here but its visibility is not changed.
            try{
                if (!GalsalioContext.getInstance().getConfiguration().inProduction) {
                    mCustomActionbarSubTitle.setText("test mode");
                }
            }
            catch (Exception e) {

            }

            // On JELLY_BEAN this listener replaces the one set above, so navigation only notifies
            // the callback and does not finish the activity.
            if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null)
                            callback.onTopMenuItemSelected(android.R.id.home);
                    }
                });
            }
        }
    }

    /**
     * Used by the next onCreateOptionsMenu call; a menu that is already inflated is not changed.
     */
    public void setMenuResourceId(int menuResourceId){
        mMenuResourceId = menuResourceId;
    }

    @Override
    public void syncState() {
        if(mToolbar != null)
            mToolbar.setNavigationIcon(R.drawable.n_back_ic_enabled);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mActivity.getMenuInflater().inflate(mMenuResourceId, menu);
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forwards every selected item id and reports it as handled even when no callback is set.
        if (callback != null)
            callback.onTopMenuItemSelected(item.getItemId());
        return true;
    }

    @Override
    public boolean onMenuKeyDown() {
        return false;
    }

    @Override
    public boolean setTitle(CharSequence title) {
        // Returns false until initActionbar has found the custom title view.
        boolean isSet = false;
        if (mCustomActionbarTitle != null) {
            mCustomActionbarTitle.setText(title);
            isSet = true;
        }
        return isSet;
    }

    public boolean setSubTitle(CharSequence title) {
        boolean isSet = false;
        // Null or empty text is ignored and leaves the subtitle as it was; otherwise the subtitle
        // is made visible.
        if (!TextUtils.isEmpty(title) && mCustomActionbarSubTitle != null) {
            mCustomActionbarSubTitle.setText(title);
            mCustomActionbarSubTitle.setVisibility(View.VISIBLE);
            isSet = true;
        }
        return isSet;
    }

    @Override
    public void setCallback(TopMenuCallback callback) {
        this.callback = callback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setContentView(int layoutResId) {

        // Installs toolbar_layout only when no content_frame exists yet; otherwise the new layout
        // is added to the existing frame on top of any earlier children.
        if(mActivity.findViewById(R.id.content_frame) == null)
            mActivity.setContentView(R.layout.toolbar_layout);
        mToolbar = (Toolbar) mActivity.findViewById(R.id.galsalio_toolbar);

        // Must come before initActionbar, which reads getSupportActionBar and needs the
        // toolbar-backed bar.
        mActivity.setSupportActionBar(mToolbar);

        FrameLayout container = (FrameLayout) mActivity.findViewById(R.id.content_frame);

        mActivity.getLayoutInflater().inflate(layoutResId, container, true);
        /* init custom actionbar view*/
        initActionbar();

        if(!mShowNavigator){
            mActivity.findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
            mToolbar.setNavigationIcon(null);

            ActionBar actionBar = mActivity.getSupportActionBar();
            if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }


}
