/*
 * Shows a horizontal list of backgrounds for a creator job and marks the selected one. In order,
 * the list holds a cloned background from the job, the story's stages, backgrounds added while the
 * fragment is active, and up to five stored user backgrounds. Database work runs in `AsyncTask`s
 * inside the inner builder. The list is filled only when a job is set and user backgrounds have
 * been fetched, so whichever of `setJob` and the fetch finishes last fills it. A one-permit
 * semaphore guards the builder's lists while the tasks change them and `onUpdate` rebuilds the
 * list.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.db.UserBackgroundDatabase;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.IVideoBackground;
import com.galsalio.sdk.models.UserBackground;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.BackgroundListAdapter;
import com.galsalio.sdk.ui.widgets.HorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CreatorBackgroundFragment extends BaseFragment {

  private static final String TAG = DefaultLogger.makeLogTag(CreatorBackgroundFragment.class);
  private HorizontalListView listView;
  private BackgroundListAdapter mBackgroundListAdapter;

  /**
   * Created along with the fragment, so its job and cached lists outlive each recreated view.
   */
  private BackgroundListBuilder mBgListBuilder = new BackgroundListBuilder();
  private IJobCreator mJobCreator;
  /**
   * Set through `setIsFromChat`; it is only checked when the adapter is first created.
   */
  private boolean isFromChat;

  public CreatorBackgroundFragment() {}

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    DefaultLogger.i(TAG, "onCreateView");

    View rootView = inflater.inflate(R.layout.fragment_creator_bg_select, container, false);

    listView = (HorizontalListView) rootView.findViewById(R.id.pager_background);

    // The hosting activity must implement `BackgroundSelectorListener`, or this cast throws a
    // `ClassCastException`.
    initUI(getActivity(), (BackgroundListAdapter.BackgroundSelectorListener) getActivity());
    return rootView;
  }

  @Override
  public void onStart() {
    DefaultLogger.d(TAG, "onStart");
    // Each start fetches the user backgrounds again, and the list is rebuilt when the fetch
    // finishes.
    mBgListBuilder.loadUserBgs(getActivity());
    super.onStart();
  }

  public void setJob(IJobCreator job) {
    // The builder may fill the list at once, and the fragment keeps its own reference so that
    // `initUI` can read the story's video-feature flag.
    mBgListBuilder.setJob(job);
    mJobCreator = job;
  }

  public void addBackground(UserBackground bg) {
    DefaultLogger.d(TAG, "addBackground");
    mBgListBuilder.addBackground(getActivity(), bg);
  }

  public void update() {
    mBgListBuilder.update();
  }

  private void setSelectedBackground(IVideoBackground background) {
    DefaultLogger.d(TAG, "setSelectedBackground - " + (mBackgroundListAdapter == null));
    // A null background is ignored, so the adapter keeps its previous selection.
    if(mBackgroundListAdapter != null && background != null) {
      mBackgroundListAdapter.setSelectedBackground(background);
    }
  }

  private void initUI(Context context, BackgroundListAdapter.BackgroundSelectorListener backgroundSelectorListener) {
    DefaultLogger.d(TAG, "initUI - " + (mBackgroundListAdapter == null));

    // The adapter is created once per fragment instance. The transparent-video option is set only
    // if a job and the chat flag are both present at that moment, while the video-feature flag is
    // reapplied every time the view is created.
    if (mBackgroundListAdapter == null) {
      mBackgroundListAdapter = new BackgroundListAdapter(context);
      mBackgroundListAdapter.setListener(backgroundSelectorListener);
      if(mBgListBuilder.job != null && isFromChat()){
        mBackgroundListAdapter.setCanPlayTransparentVideo(mBgListBuilder.job.getStory().bgTransparent);
      }
    }

    if (mJobCreator != null) {
      CharStory story  = mJobCreator.getStory();
      mBackgroundListAdapter.setmEnableVideoFeature(story.nodeAnimation);
    }
  }

  private void populateBackgrounds(List<IVideoBackground> backgrounds) {
    DefaultLogger.d(TAG, "populateBackgrounds - " + (mBackgroundListAdapter == null));

    // Does nothing before `initUI` creates the adapter; otherwise the list view is bound again to
    // the refilled adapter.
    if(mBackgroundListAdapter != null) {
      mBackgroundListAdapter.setBackgrounds(backgrounds);
      listView.init(mBackgroundListAdapter);
    }
  }

  private class BackgroundListBuilder {
    /**
     * Kept so that a cloned background stays first in the list after the job's background changes
     * to a non-cloned one.
     */
    private IVideoBackground cachedClonedBackground;
    private IJobCreator job;
    private IVideoBackground selectedBackground;
    private UserBackgroundDatabase userBackgroundDatabase;
    private List<UserBackground> userBackgrounds;
    private List<UserBackground> addedBackgrounds = new ArrayList<UserBackground>();
    private Semaphore semaphore = new Semaphore(1);

    /**
     * If the constructor throws `IllegalArgumentException`, the database stays null. Then loading
     * and adding do nothing, `userBackgrounds` never gets set, and the list is never filled.
     */
    private void initDB(Context context) {
      if(userBackgroundDatabase == null) {
        try {
          userBackgroundDatabase = new UserBackgroundDatabase(context);
        } catch (IllegalArgumentException e) {
          DefaultLogger.e(TAG, "Cannot initialize user background database", e);
          userBackgroundDatabase = null;
        }
      }
    }

    public void loadUserBgs(Context context) {
      DefaultLogger.d(TAG, "BGList - loadUserBgs");
      initDB(context);
      if(userBackgroundDatabase != null) {
        // Set back to null so that `isReady` is false until the fetch completes, and an `update`
        // in the meantime cannot rebuild with stale entries.
        userBackgrounds = null;
        new FetchBackgroundsTask().execute(NUM_USER_BACKGROUNDS_TO_SHOW);
      }
    }

    public void addBackground(Context context, UserBackground bg) {
      DefaultLogger.d(TAG, "BGList - addBackground - " + isReady());
      initDB(context);
      if(userBackgroundDatabase != null) {
        new AddBackgroundTask().execute(bg);
      }
    }

    public void setJob(IJobCreator job) {
      DefaultLogger.d(TAG, "BGList - setJob");
      this.job = job;
      // A null job keeps the previous selection.
      if(job != null) {
        selectedBackground = job.getBackground();
      }
      onUpdate();
    }

    public void update() {
      // Reads the job's current background again and rebuilds the list; does nothing until a job
      // is set.
      if(job != null) {
        setJob(job);
      }
    }

    private boolean isReady() {
      return job != null && userBackgrounds != null;
    }

    private void onUpdate() {
      if(isReady()) {
        DefaultLogger.d(TAG, "BGList - onUpdate ready - selected=" + selectedBackground);
        // `tryAcquire` does not block the UI thread. If a task holds the permit, this rebuild is
        // skipped, and the task's `onPostExecute` calls `onUpdate` again.
        if (semaphore.tryAcquire()) {
          populateBackgrounds(getBackgrounds());
          setSelectedBackground(selectedBackground);
          semaphore.release();
        }
      }
    }

    /**
     * For example, with a cloned background, 3 stages, 1 added and 5 user backgrounds, the list
     * has 10 entries. `userBackgrounds` must be non-null, which `onUpdate` ensures through
     * `isReady`.
     */
    public List<IVideoBackground> getBackgrounds() {
      List<IVideoBackground> bgs = new ArrayList<IVideoBackground>();
      if(job != null && job.getBackground() != null
          && job.getBackground().getType() == AssetType.CLONED) {
        cachedClonedBackground = job.getBackground();
      }

      if(cachedClonedBackground != null) {
        bgs.add(cachedClonedBackground);
      }

      if(job != null && job.getStory() != null) {
        bgs.addAll(job.getStory().getStages());
      }

      bgs.addAll(addedBackgrounds);
      bgs.addAll(userBackgrounds);
      DefaultLogger.d(TAG, String.format(
          "BGList - getBackgrounds - cached=%d stage=%d added=%d user=%d total=%d",
          cachedClonedBackground == null ? 0 : 1,
          (job == null || job.getStory() == null ? 0 : job.getStory().getStages().size()),
          addedBackgrounds.size(), userBackgrounds.size(),bgs.size()));
      return bgs;
    }

    private class AddBackgroundTask extends AsyncTask<UserBackground, Void, Void> {
      @Override
      protected Void doInBackground(UserBackground... params) {
        UserBackground bg = params[0];
        semaphore.acquireUninterruptibly();
        userBackgroundDatabase.addBackground(bg);
        // Inserting at index 0 puts the newest added background first among the added ones, and it
        // becomes the selection.
        addedBackgrounds.add(0, bg);
        selectedBackground = bg;
        semaphore.release();
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        DefaultLogger.d(TAG, "BGList - onBackgroundAdded to db ");
        onUpdate();
      }
    }

    private class FetchBackgroundsTask extends AsyncTask<Integer, Void, Void> {
      @Override
      protected Void doInBackground(Integer... params) {
        int count = params[0];
        semaphore.acquireUninterruptibly();
        // Every fetch drops the added entries and replaces the user list with at most `count`
        // backgrounds from the database.
        addedBackgrounds.clear();
        userBackgrounds = userBackgroundDatabase.getValidBackgrounds(count);
        semaphore.release();
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        DefaultLogger.d(TAG, "BGList - onUserBackgroundsFetched - " + (userBackgrounds == null ? 0 : userBackgrounds.size()));
        onUpdate();
      }
    }
  }

  public boolean isFromChat() {
    return isFromChat;
  }

  public void setIsFromChat(boolean fromChat) {
    isFromChat = fromChat;
  }

  /**
   * How many stored user backgrounds each fetch requests.
   */
  private static final int NUM_USER_BACKGROUNDS_TO_SHOW = 5;

}
