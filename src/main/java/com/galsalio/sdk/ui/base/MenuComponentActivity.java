/*
 * Base activity that hosts an optional top menu and a shared chat client. A static count of live
 * instances rises in onCreate and falls in onDestroy. Chat is started for a logged-in user with a
 * username when the context is initialized, and torn down and cleared when the count returns to
 * zero. After setContentView(topMenu, layout) attaches a menu, options-menu, menu-key,
 * configuration, post-create and resume events are sent to it first, falling back to AppCompat
 * handling when it reports them unhandled.
 */
package com.galsalio.sdk.ui.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.DLMenuComponent;
import com.galsalio.sdk.menu.TopMenuComponent;
import com.galsalio.sdk.models.GalsalioUser;

public class MenuComponentActivity extends AppCompatActivity implements TopMenuComponent.TopMenuCallback {
    protected String SIDE_NAV_STATE = "sideNavState";
    /**
     * Read from the restored bundle under SIDE_NAV_STATE; onResume reopens the side navigation
     * when it is true.
     */
    protected boolean sideNaveState;
    protected TopMenuComponent mTopMenu;
    /**
     * Static, so it is shared by every subclass; it counts instances between onCreate and
     * onDestroy, not visible screens.
     */
    private static int mNumActivitiesRunning;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNumActivitiesRunning++;

        if (GalsalioContext.isInitialized()) {
            GalsalioUser zUser = GalsalioContext.getInstance().getCurrentUser();
            // Chat starts only for a logged-in user whose username is non-empty.
            if (zUser.isLoggedIn() && !TextUtils.isEmpty(zUser.getUsername()))
                ChatClient.getInstance().init(getApplicationContext(), zUser.getUsername());
        }
    }

    @Override
    protected void onDestroy() {
        mNumActivitiesRunning--;
        // When the last of these activities is destroyed, the chat client is shut down and its
        // shared instance cleared.
        if (mNumActivitiesRunning == 0) {
            ChatClient.getInstance().deinit();
            ChatClient.clearInstance();
        }

        super.onDestroy();
    }

    /**
     * Until this is called mTopMenu stays null, and every forwarding method below skips the menu.
     */
    public void setContentView(TopMenuComponent topMenu, int layoutResId) {
        mTopMenu = topMenu;
        topMenu.setCallback(this);
        topMenu.setContentView(layoutResId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mTopMenu != null)
            mTopMenu.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mTopMenu != null)
            mTopMenu.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Let the top menu add its items.
        if (mTopMenu != null)
            mTopMenu.onCreateOptionsMenu(menu);
        // Returns true so the options menu is displayed even when no top menu is attached.
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        if (mTopMenu != null)
            result = mTopMenu.onPrepareOptionsMenu(menu);
        // If the top menu returns true, super is skipped; this method is final, so subclasses
        // cannot change that order.
        return result ? true : super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to the top menu first; if it returns
        // true, then it has handled the item
        boolean result = false;
        if (mTopMenu != null)
            result = mTopMenu.onOptionsItemSelected(item);
        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (mTopMenu != null) {
            // the MENU key is handed to the top menu
            if (keyCode == KeyEvent.KEYCODE_MENU)
                result = mTopMenu.onMenuKeyDown();
        }
        // Only the MENU key goes to the top menu; other keys, and a MENU press it does not handle,
        // go to super.
        return result ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTopMenuItemSelected(int id) {
        //override in main activity
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTopMenu != null)
            mTopMenu.syncState();
        // reopen the side navigation if it was open
        if (mTopMenu != null && mTopMenu instanceof DLMenuComponent && sideNaveState)
            ((DLMenuComponent) mTopMenu).openSideNavigation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore whether the side navigation was open
        sideNaveState = savedInstanceState.getBoolean(SIDE_NAV_STATE);
        // Android calls this only with a non-null bundle, after onStart and before onResume, so
        // the flag is set before onResume reads it.
        super.onRestoreInstanceState(savedInstanceState);
    }
}
