package com.galsalio.sdk.ui.intro;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.models.video.AbstractStickyCard;

import java.util.List;

/**
 * First-start variant of the tutorial: the welcome cards in a single column (see
 * BasicTutorialActivity.TutorialLayoutManager), without a toolbar.
 */
public class WelcomeActivity extends BasicTutorialActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorlial);
        mRecyclerView = (RecyclerView) findViewById(R.id.sticky_cards_list);
        init();
    }

    @Override
    protected List<AbstractStickyCard> prepareTutorialList() {
        return mTutorialHelper.prepareWelcomeList(this);
    }
}
