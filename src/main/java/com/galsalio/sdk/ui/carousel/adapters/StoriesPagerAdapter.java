/*
 * Gives a view pager one blank, full-size page per story, so the page count and indicator follow
 * the story list; each indicator uses the same icon.
 */
package com.galsalio.sdk.ui.carousel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;
import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.ui.adapter.SimplePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter providing placeholder pages for the stories carousel
 */
public class StoriesPagerAdapter extends SimplePagerAdapter implements IconPagerAdapter {

    private static final String TAG = "Galsalio.Home.Adapter[Stories]";

    public interface StoryOnClickListener {
        void onStoryClicked(CharStory story);
    }

    private Context mContext;
    private List<CharStory> mStories = new ArrayList<>();
    private StoryOnClickListener mListener;

    public StoriesPagerAdapter(Context context, StoryOnClickListener listener){
        super();
        mContext = context;
        mListener = listener;
    }

    public void setStories(List<CharStory> stories) {
        Log.d(TAG, "set stories count=" + stories.size());
        // The list is stored without a refresh call, so the pager sees the new count only after
        // its next data-change notification.
        mStories = stories;
    }

    public CharStory getStoryAtPosition(int position) {
        // An index outside the current story list throws.
        return mStories.get(position);
    }

    @Override
    public View instantiateView(ViewGroup container, int position) {
        Log.d(TAG, "instantiate item : " + position);

        // Each page is an empty placeholder that fills the container, whatever the story.
        View view = new View(mContext);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public int getCount() {
        return mStories.size();
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.z_ani_stories_indicator;
    }

    @Override
    public void destroyView(View view) {
        Log.d(TAG, "destroyView");
        // The page's click listener is cleared when the page is destroyed.
        view.setOnClickListener(null);
    }
}
