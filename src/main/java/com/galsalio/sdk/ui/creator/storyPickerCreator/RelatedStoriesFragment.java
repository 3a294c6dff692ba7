/*
 * Shows a horizontal list of stories related to the current job's story. updateStories reads the
 * job from the shared context, filters its related story ids through the content model, and hands
 * the result to the adapter only when the story id has changed. Story taps reach the listener
 * given to setControllers through the adapter, and the adapter can ask the fragment to scroll.
 */
package com.galsalio.sdk.ui.creator.storyPickerCreator;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.storyPickerCreator.adapters.RelatedStoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class RelatedStoriesFragment extends BaseFragment implements RelatedStoryAdapter.IRelatedStoryListener{

    private RecyclerView mRelatedCharRecyclerView;
    private Context mContext;
    private RecyclerView.LayoutManager mLayoutManager;
    private RelatedStoryAdapter mAdapter;
    private IJobCreator mJob;
    /**
     * Id of the story whose related list the adapter holds; 0 until the first load.
     */
    private int mLastStoryId;
    private IOnStoryClickedListener mOnStoryClickedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        return inflater.inflate(R.layout.fragment_creator_related_character, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds the recycler and adapter, so setControllers and updateStories depend on this
        // having run.
        initUI(view);
        super.onViewCreated(view, savedInstanceState);
    }

    private void initUI(View view) {
        mRelatedCharRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_related_char);
        mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mRelatedCharRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new RelatedStoryAdapter(mContext , this);
        mRelatedCharRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public GalsalioContext getApp() {
        return GalsalioContext.getInstance();
    }

    /**
     * Returns an empty list when there is no job; otherwise keeps, in the job story's order, each
     * related id that resolves to a story that is not deprecated, whose bundle is not
     * fixed-position and is available for the user's age.
     */
    private List<CharStory> getRelatedStories() {
        mJob = getApp().getJob();
        if (mJob == null) {
            return new ArrayList<>();
        }
        int userAge = GalsalioContext.config().getUserAge(getActivity());
        List<CharStory> decideRelatedStories = new ArrayList<>();
        ContentJSONModel model = GalsalioContext.getInstance().getContentModel();
        List<Integer> relatedStories = mJob.getStory().getRelatedStories();
        if (relatedStories != null && relatedStories.size() > 0) {
            for (Integer relatedStoryId: relatedStories) {
                CharStory relatedStory = model.getStory(relatedStoryId);
                if (relatedStory == null) {
                    continue;
                }
                CharBundle parent = model.getBundle(relatedStory.getBundleId());
                boolean isDeprecated = relatedStory.isDeprecated(model);
				boolean isAllStars = model.getBundle(relatedStory.getBundleId()).isFixedPosition();
                if (!isDeprecated && !isAllStars && parent.isAvailableForAge(userAge)) {
                    decideRelatedStories.add(relatedStory);
                }
            }
        }
        return decideRelatedStories;
    }

    /**
     * Must be called after the view is created, since the adapter is assigned in initUI.
     */
    public void setControllers(IOnStoryClickedListener onStoryClickedListener) {
        mOnStoryClickedListener = onStoryClickedListener;
        mAdapter.setListener(mOnStoryClickedListener);
    }

    @Override
    public void scrollToPosition(int pos) {
        mRelatedCharRecyclerView.smoothScrollToPosition(pos);
    }

    public void updateStories() {

        // Jumps back to the start instantly on every call, even when the story has not changed.
        mRelatedCharRecyclerView.scrollToPosition(0);
        mJob = getApp().getJob();
        if (mJob == null || mJob.getStory() == null) {
            return;
        }
        // Reloading only on a new id keeps repeated calls for the same story from rebuilding the
        // list.
        if (mLastStoryId != mJob.getStory().getId()) {
            // When the adapter does not exist yet, mLastStoryId stays unchanged, so a later call
            // still loads the list.
            if (mAdapter != null) {
                mLastStoryId = mJob.getStory().getId();
                mAdapter.setRelatedStories(mLastStoryId, getRelatedStories());
            }
        }
    }


    public interface IOnStoryClickedListener {
        void updateCurrentStory(CharStory story);
    }

}
