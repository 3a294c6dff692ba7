/*
 * Contract through which an activity hands its top menu to a component: it sets a callback,
 * installs the content view, and forwards configuration, options-menu, menu-key and title events.
 * Each boolean return reports whether the component handled the event.
 */
package com.galsalio.sdk.menu;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;

public interface TopMenuComponent {

    /**
     * Receives the id of the drawer or action-bar item the user selected.
     */
    interface TopMenuCallback {
        void onTopMenuItemSelected(int id);
    }

    public void setCallback(TopMenuCallback callback);

    public void setContentView(int mainLayoutResId);

    public void syncState();

    public void onConfigurationChanged(Configuration newConfig);

    public boolean onCreateOptionsMenu(Menu menu);
    public boolean onPrepareOptionsMenu(Menu menu);
    public boolean onOptionsItemSelected(MenuItem item);
    public boolean onMenuKeyDown();
    public boolean setTitle(CharSequence title);
}
