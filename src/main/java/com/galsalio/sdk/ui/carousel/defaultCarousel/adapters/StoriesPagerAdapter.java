/*
 * A pager adapter with one page per story in its list. Each page is an empty view that fills the
 * container, and every page reports the same indicator icon. The story list is replaced wholesale
 * through setStories, and getCount and getStoryAtPosition read it directly. Stored references are
 * not copied.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.adapters;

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

public class StoriesPagerAdapter extends SimplePagerAdapter implements IconPagerAdapter {
    private final static String TAG = "Galsalio.Home.Adapter[Stories]";

    public interface StoryOnClickListener {
        void onStoryClicked(CharStory story);
    }

    private List<CharStory> mStories = new ArrayList<CharStory>();
    private Context mContext;
    private StoryOnClickListener mListener;

    public StoriesPagerAdapter(Context context, StoryOnClickListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setStories(List<CharStory> stories) {
        Log.d(TAG, "set stories count=" + stories.size());
        // The list is kept by reference. It must not be null, because its size is logged first.
        mStories = stories;
    }

    public CharStory getStoryAtPosition(int position) {
        // Throws for positions outside 0 to getCount()-1.
        return mStories.get(position);
    }

    @Override
    public View instantiateView(ViewGroup container, int position) {
        Log.d(TAG, "instantiate item : " + position);
        // Each page is a plain View with no content, sized to fill the pager.
        View v = new View(mContext);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }

    @Override
    public int getCount() {
        return mStories.size();
    }

    @Override
    public int getIconResId(int index) {
        // Every index returns the same indicator drawable.
        return R.drawable.z_ani_stories_indicator;
    }

    @Override
    public void destroyView(View view) {
        Log.d(TAG, "destroyView");
        // Any click listener is cleared when the page is removed.
        view.setOnClickListener(null);
    }


}
