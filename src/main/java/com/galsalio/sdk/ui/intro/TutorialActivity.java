/*
 * Shows the tutorial screen: it sets up a toolbar titled with the upper-cased tutorial title,
 * binds the sticky-card RecyclerView and then runs the base class init, taking its card list from
 * mTutorialHelper.
 */
package com.galsalio.sdk.ui.intro;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.models.video.AbstractStickyCard;

import java.util.List;

public class TutorialActivity extends BasicTutorialActivity
{
    private String TAG = DefaultLogger.makeLogTag(TutorialActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout is set before findViewById, so the RecyclerView can be found, and
        // mRecyclerView is assigned before init() runs.
        initiateContentView();
        mRecyclerView = (RecyclerView) findViewById(R.id.sticky_cards_list);

        init();
    }

    protected void initiateContentView()
    {
        ActionbarController mToolbar = new ActionbarController(this, R.menu.menu_empty);
        mToolbar.setTitle(getResources().getString(R.string.galsalio_tutorial_screentitle).toUpperCase());
        setContentView(mToolbar, R.layout.activity_tutorlial);
    }

    @Override
    protected List<AbstractStickyCard> prepareTutorialList()
    {
        return mTutorialHelper.prepareTutorialList(this);
    }
}
