/*
 * Shows related stories as thumbnails in a RecyclerView, highlights the current story, and badges
 * each story by its task state or by whether its bundle is paid and not owned. setRelatedStories
 * stores the list and the current id, and loads the content model into a static field that the
 * static view holder reads while binding, so it must run before any item is bound. Every item view
 * shares one click listener. It reads the clicked story back from the view tag that binding sets,
 * passes it to the listener given through setListener, and asks the IRelatedStoryListener to
 * scroll to that story's index.
 */
package com.galsalio.sdk.ui.creator.storyPickerCreator.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.ui.creator.storyPickerCreator.RelatedStoriesFragment;

import java.util.ArrayList;
import java.util.List;

public class RelatedStoryAdapter extends RecyclerView.Adapter<RelatedStoryAdapter.RelatedStoryViewHolder> {

    private final String TAG = DefaultLogger.makeLogTag(RelatedStoryAdapter.class);

    private IRelatedStoryListener mListener;

    private int mCurrentStoryId;

    private RelatedStoriesFragment.IOnStoryClickedListener onStoryClickedListener;

    /**
     * Static so the static nested view holder can reach it. It is shared by every adapter instance
     * and refreshed on each setRelatedStories call.
     */
    private static ContentJSONModel mShopModel;

    /**
     * Assigned only in setRelatedStories, so a click is ignored only when it lands on the story
     * that was current at that call.
     */
    private int mLastSelectedStoryId;

    private Context mContext;

    public interface IRelatedStoryListener {
        void scrollToPosition(int position);
    }

    private List<CharStory> mRelatedStoriesList = new ArrayList<>(4);

    public RelatedStoryAdapter(Context ctx, IRelatedStoryListener listener) {
        this.mListener = listener;
        this.mContext = ctx;
    }

    /**
     * A null or empty list keeps the previous items and skips the refresh, but the current id and
     * content model are still replaced. For example, passing id 7 with an empty list leaves the
     * old rows showing, with id 7 highlighted on the next bind.
     */
    public void setRelatedStories(int currentStoryId, List<CharStory> storiesList) {
        mShopModel = GalsalioContext.getInstance().getContentModel();
        mCurrentStoryId = currentStoryId;
        mLastSelectedStoryId = currentStoryId;
        if(storiesList != null && storiesList.size() > 0) {
            mRelatedStoriesList.clear();
            mRelatedStoriesList.addAll(storiesList);
            notifyDataSetChanged();
        }
    }

    @Override
    public RelatedStoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_related_character_item, parent, false);
        // The story is not captured here; the shared listener finds it through the tag that
        // setRelatedStory puts on the view.
        v.setOnClickListener(mOnStoryClicked);
        return new RelatedStoryViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RelatedStoryViewHolder holder, final int position) {
        final CharStory item = mRelatedStoriesList.get(position);
        boolean cur = item.getId() == mCurrentStoryId;
        holder.setRelatedStory(mContext, item, cur, position);
    }

    @Override
    public int getItemCount() {
        return mRelatedStoriesList.size();
    }

    private  View.OnClickListener mOnStoryClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DefaultLogger.d(TAG, "Item Clicked : ");
            CharStory currStory = (CharStory) view.getTag();
            //notify listener about the new story selected.
            if(mLastSelectedStoryId != currStory.getId()) {
                onStoryClickedListener.updateCurrentStory(currStory);
                //center the pressed story
                int index = mRelatedStoriesList.indexOf(currStory) != -1 ? mRelatedStoriesList.indexOf(currStory) : 0;
                mListener.scrollToPosition(index);
            }
        }
    };

    public void setListener(RelatedStoriesFragment.IOnStoryClickedListener onStoryClickedListener) {
        this.onStoryClickedListener = onStoryClickedListener;
    }

    static class RelatedStoryViewHolder extends RecyclerView.ViewHolder {
        private LoadingImageView storyThumbnail;
        private ImageView premiumIcon;
        private View mSelectedState;
        private View v;
        private IRelatedStoryListener listener;

        public RelatedStoryViewHolder(View itemView, IRelatedStoryListener listener) {
            super(itemView);

            v = itemView;
            storyThumbnail = (LoadingImageView) itemView.findViewById(R.id.img_related_stories);
            premiumIcon = (ImageView) itemView.findViewById(R.id.img_premium_icon);
            mSelectedState = itemView.findViewById(R.id.selectedState);
            this.listener = listener;
        }

        public void setRelatedStory(Context ctx, CharStory item, boolean curr, int position) {
            // The click listener casts this tag back to CharStory, so the tag must always be the
            // bound item.
            v.setTag(item);
            // The holder may be recycled from another story, so the old image is cleared before
            // the new URL is set.
            storyThumbnail.clearImage();
            storyThumbnail.setImageUrl(item.getRelatedThumbnail());
            CharBundle bundle = mShopModel.getBundle(item.getBundleId());
            //Show selected state or hide.
            if(curr) {
                mSelectedState.setVisibility(View.VISIBLE);
            } else {
                mSelectedState.setVisibility(View.GONE);
            }
            // The task badge takes precedence, so a task story in a paid bundle shows the locked
            // or timer icon, not the premium flag. The locked icon appears while the task is
            // unfinished and the timer icon once it is finished. Otherwise, only bundles that are
            // neither free nor owned get the premium flag.
            if(TasksDatabaseHelper.isTaskAvailable(bundle, item)) {
                premiumIcon.setVisibility(View.VISIBLE);
                if (!TasksDatabaseHelper.isTaskFinished(ctx, item)) {
                    premiumIcon.setBackgroundResource(R.drawable.create_icon_locked);
                } else {
                    premiumIcon.setBackgroundResource(R.drawable.create_icon_timer);
                }

            } else if(!bundle.isFree() && !bundle.isOwned()) {
                premiumIcon.setBackgroundResource(R.drawable.z_ani_ic_premflag_enabled);
                premiumIcon.setVisibility(View.VISIBLE);
            } else {
                premiumIcon.setVisibility(View.GONE);
            }
        }
    }
}
