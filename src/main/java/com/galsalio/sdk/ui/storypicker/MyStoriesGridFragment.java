/*
 * Shows a collection of stories in a RecyclerView, as a grid or, when the tile-count resource is 1
 * or less, a single column, with a contextual action mode for selecting and deleting several
 * stories. A filter and stories supplied before the view exists are kept in fields; onCreateView
 * loads the stories into the adapter and onStart applies the filter. The selection survives
 * recreation through shared preferences: onSaveInstanceState writes it, onCreateView reads it back
 * and onStart removes it. Otto bus events refresh the empty view, drop the selection and redraw
 * the list, and onStop sends a changed story order to Parse.
 */
package com.galsalio.sdk.ui.storypicker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.storypicker.adapters.FilterItem;
import com.galsalio.sdk.ui.storypicker.adapters.RecyclerItemClickListener;
import com.galsalio.sdk.ui.storypicker.adapters.RecyclerItemTouchHelperCallback;
import com.galsalio.sdk.ui.storypicker.adapters.SelectableAdapter;
import com.galsalio.sdk.ui.storypicker.adapters.StoryListAdapter;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.utils.ottoevents.ContentUpdateEvent;
import com.galsalio.sdk.utils.ottoevents.DisableSelectionModeEvent;
import com.galsalio.sdk.utils.ottoevents.LoginSuccessEvent;

import java.util.ArrayList;
import java.util.Set;

/**
 * Also acts as both callback arguments of the adapter and as the gesture listener of the list, so
 * adapter and touch events all come back to this one object.
 */
public class MyStoriesGridFragment extends BaseFragment implements
    RecyclerItemClickListener.OnRecyclerItemClickListener, SelectableAdapter.OnSelectionChangeListener,
    StoryListAdapter.StoryListViewHolder.ViewItemClickListener {

  private final static String TAG = DefaultLogger.makeLogTag(MyStoriesGridFragment.class);
  private static final String LAST_FILTER = "LAST_FILTER";
  private static final String SCROLL_POSITION = "SCROLL_POSITION";
  private static final String LAST_SELECTED_STORIES = "LAST_SELECTED_STORIES";
  private RecyclerView mStoriesRecyclerView;
  private StoryListAdapter mStoryListAdapter;
  private Activity mParentActivity;
  private View mRootView;
  /**
   * Set by the login bus event and consumed once in onStart, which then swaps in the logged-in
   * empty view.
   */
  private boolean mEmptyViewRefreshReq;
  /**
   * Set only by the OK button of the delete dialog; onDestroyActionMode then removes the selected
   * stories instead of just clearing the selection.
   */
  private boolean mIsDeletionReq;

  /**
   * Keys of the stories selected before recreation, or null when no set is stored.
   */
  private Set<String> mLastSelectedStoryList;

  private StoryPickerFragment.StoryActionListener mStoryActionListener;

  /**
   * Handed over by addStories and loaded into the adapter at the next onCreateView.
   */
  private ArrayList<CharStory> mStoriesCollection;
  /**
   * Filter reapplied on every onStart and saved in the instance-state bundle.
   */
  private FilterItem mLastSelectedFilterItem;
  private FilterItem mCurrentFilterItem;

  /**
   * First visible adapter position, saved on rotation and reset to 0 whenever a filter is applied.
   */
  private int mScrollPosition;
  /**
   * Bound to the looper of the thread that constructs the fragment, and used only to post list
   * redraws.
   */
  private Handler mHandler = new Handler();

  //actionmode
  private ActionMode mActionMode;
  private ActionMode.Callback mActionModeCallback = new ActionModeCallback();

  /**
   * The filter is stored as the last selected filter, so the first onStart applies it through
   * filterStories.
   */
  public static MyStoriesGridFragment newInstance(FilterItem filter) {
    MyStoriesGridFragment fragment = new MyStoriesGridFragment();
    fragment.setCurrentFilterItem(filter);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.fragment_mystories, container, false);
    mParentActivity = getActivity();
    mStoriesRecyclerView = (RecyclerView) mRootView.findViewById(R.id.stories_recycler_view);
    // detect the status of the user, so you can then choose
    // which feed content to show
    View emptyView = null;
    // Logged-in users get the plain empty view; anyone else gets the login stub, whose button goes
    // to the listener's onLoginRequired.
    GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
    if (user != null && user.isLoggedIn()) {
      ViewStub emptyFeedStub = (ViewStub) mRootView.findViewById(R.id.empty_view);
      emptyView = emptyFeedStub.inflate();

    } else {
      ViewStub emptyFeedStub = (ViewStub) mRootView.findViewById(R.id.login_view);
      emptyView = emptyFeedStub.inflate();
      TextView loginMsgTitle = (TextView) emptyView.findViewById(R.id.login_msg);
      loginMsgTitle.setText(getActivity().getResources().getString(R.string.z2_mine_login_text));
      TextView loginMsgBody = (TextView) emptyView.findViewById(R.id.login_msg_subtitle);
      loginMsgBody.setText(getActivity().getResources().getString(R.string.z2_mine_login_subtext));
      View loginButton = emptyView.findViewById(R.id.login_btn);
      loginButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onLoginBtnClicked();
        }
      });
    }

    // With more than one tile per row a grid is used in which the footer spans the whole row. For
    // example, with 3 tiles each story takes span 1 and the footer takes span 3.
    final int numTilesPerRow = mParentActivity.getResources()
        .getInteger(R.integer.z2_story_picker_number_tiles_row);
    final RecyclerView.LayoutManager layoutManager;
    if (numTilesPerRow > 1) {
      final GridLayoutManager gridManager = new GridLayoutManager(mParentActivity, numTilesPerRow, GridLayoutManager.VERTICAL, false);
      layoutManager = gridManager;
      gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          // The adapter is assigned after this lookup is created, but spans are only asked for
          // during layout, after setAdapter.
          return mStoryListAdapter.isFooter(position) ? gridManager.getSpanCount() : 1;
        }
      });
    } else {
      layoutManager = new LinearLayoutManager(mParentActivity, LinearLayoutManager.VERTICAL, false);
    }
    mStoriesRecyclerView.setLayoutManager(layoutManager);
    mStoryListAdapter = new StoryListAdapter(mParentActivity, this, this);
    mStoryListAdapter.setmEmptyView(emptyView);
    mStoryListAdapter.setLoadingView(mRootView.findViewById(R.id.body_loading_bar));
    mStoryListAdapter.setLoadingFailedView(mRootView.findViewById(R.id.notification_loading_faild));
    // The listener must be set with setListener before the view is created; setting it later only
    // updates the field, not the adapter.
    mStoryListAdapter.setListener(mStoryActionListener);
    mStoriesRecyclerView.setAdapter(mStoryListAdapter);


    // Attaches touch handling, with behaviour defined by the callback over the adapter, and a
    // gesture listener that reports item taps and long presses to this fragment.
    ItemTouchHelper.Callback callback =
        new RecyclerItemTouchHelperCallback(mStoryListAdapter);
    ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
    touchHelper.attachToRecyclerView(mStoriesRecyclerView);
    mStoriesRecyclerView.addOnItemTouchListener(
        new RecyclerItemClickListener(getActivity(), mStoriesRecyclerView, this));

    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS,
        Context.MODE_PRIVATE);
    // Reads the selection written by onSaveInstanceState. When nothing is stored the default null
    // is passed to the adapter as is.
    mLastSelectedStoryList = sharedPreferences.getStringSet(LAST_SELECTED_STORIES, null);
    mStoryListAdapter.setSelectedStories(mLastSelectedStoryList);

    // Stories supplied before the view existed are loaded now, starting from the top.
    if (mStoriesCollection != null) {
      mStoryListAdapter.setLoading(true);
      mStoryListAdapter.addCollection(mStoriesCollection);
      mScrollPosition = 0;
    }
    return mRootView;
  }

  @Override
  public void onStart() {
    if (mEmptyViewRefreshReq) {
      mEmptyViewRefreshReq = false;
      if (mRootView != null) {
        View emptyView = null;
        GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
        // Only a logged-in user gets an inflated empty view; otherwise the adapter is given null.
        if (user != null && user.isLoggedIn()) {
          ViewStub emptyFeedStub = (ViewStub) mRootView.findViewById(R.id.empty_view);
          emptyView = emptyFeedStub.inflate();
        }
        if (mStoryListAdapter != null) {
          mStoryListAdapter.setmEmptyView(emptyView);
        }
      }
    }
    if (mLastSelectedFilterItem != null) {
      filterStories(mLastSelectedFilterItem);
    }
    // If the restored selection is not empty, this reopens the action mode with its count.
    setActionMode();

    //Clearing stored selected stories
    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS,
        Context.MODE_PRIVATE);
    // Writing a null set removes the key, so a stored selection is restored once only, after
    // onCreateView has read it; commit writes synchronously.
    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
    sharedPreferencesEditor.putStringSet(LAST_SELECTED_STORIES, null);
    sharedPreferencesEditor.commit();
    super.onStart();
  }

  public void init(Activity activity) {
    mParentActivity = activity;
  }

  @Override
  public void onAttach(Activity activity) {
    mParentActivity = activity;
    super.onAttach(activity);
    try {
      // Bus events are delivered from onAttach to onDetach, so a login made in another activity
      // while this one is stopped is handled at the next onStart through mEmptyViewRefreshReq.
      // Otto's IllegalArgumentException is logged instead of crashing.
      GalsalioContext.getInstance().getBusInstance().register(this);
    } catch (IllegalArgumentException e) {
      DefaultLogger.e(TAG, "Could not register for Otto events", e);
    }
  }

  @Override
  public void onDetach() {
    mParentActivity = null;
    try {
      GalsalioContext.getInstance().getBusInstance().unregister(this);
    } catch (IllegalArgumentException e) {
      DefaultLogger.e(TAG, "Could not register for Otto events", e);
    }
    super.onDetach();
  }

  /**
   * Only stores the list; the adapter receives it at the next onCreateView.
   */
  public void addStories(ArrayList<CharStory> storiesCollection) {
    mStoriesCollection = storiesCollection;
  }

  /**
   * Despite its name, this writes the last selected filter, which onStart applies.
   */
  public void setCurrentFilterItem(FilterItem currentFilter) {
    mLastSelectedFilterItem = currentFilter;
  }

  public void setListener(StoryPickerFragment.StoryActionListener storyPickerListener) {
    mStoryActionListener = storyPickerListener;
  }

  /**
   * Remembers the filter and resets the scroll position even before the adapter exists, so onStart
   * can apply the filter later.
   */
  public void filterStories(FilterItem filterItem) {
    mLastSelectedFilterItem = filterItem;
    mScrollPosition = 0;
    if (mStoryListAdapter != null) {
      mStoryListAdapter.filter(filterItem);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (mStoriesRecyclerView != null) {
      RecyclerView.LayoutManager layoutManager = mStoriesRecyclerView.getLayoutManager();
      // GridLayoutManager extends LinearLayoutManager, so both layouts give the first visible
      // position here, or -1 when the list shows nothing.
      if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
        LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
        mScrollPosition = llm.findFirstVisibleItemPosition();
      }
      outState.putInt(SCROLL_POSITION, mScrollPosition);
      outState.putSerializable(LAST_FILTER, mLastSelectedFilterItem);

      //store the last selected stories from the story list so when the screen is rotated
      //the operation is fluid, so the user doesn't have to re-select
      SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS,
          Context.MODE_PRIVATE);
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      // The selection goes to shared preferences rather than the bundle; onCreateView reads it and
      // onStart removes it.
      sharedPreferencesEditor.putStringSet(LAST_SELECTED_STORIES, mStoryListAdapter.getSelectedStories());
      sharedPreferencesEditor.commit();
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    if (savedInstanceState != null && savedInstanceState.containsKey(LAST_FILTER)) {
      mLastSelectedFilterItem = (FilterItem) savedInstanceState.getSerializable(LAST_FILTER);
      if (mStoriesRecyclerView != null) {
        // filterStories resets mScrollPosition to 0, so the saved position has to be read after
        // this call.
        filterStories(mLastSelectedFilterItem);
        mScrollPosition = savedInstanceState.getInt(SCROLL_POSITION, 0);
        mStoriesRecyclerView.scrollToPosition(mScrollPosition);
      }
    }
    super.onViewStateRestored(savedInstanceState);
  }

  private void onLoginBtnClicked() {
    if (mStoryActionListener != null) {
      mStoryActionListener.onLoginRequired();
    }
  }

  @Override
  public boolean onLongClick(int storyId, int position) {
    // The grid's long press can arrive before the card's own long-click listener has selected it;
    // the card is selected as that listener does, without redrawing it under a starting drag.
    mStoryListAdapter.onStoryLongSelected(
        (StoryListAdapter.StoryListViewHolder) mStoriesRecyclerView.findViewHolderForAdapterPosition(position), position);
    // Opens the action mode, or updates its count, once the long-pressed card is selected.
    setActionMode();
    return true;
  }

  /**
   * Starts an action mode only when something is selected and none is active; the host must be an
   * AppCompatActivity for the cast to succeed.
   */
  private void setActionMode() {
    int size = mStoryListAdapter.getSelectedItemCount();
    if (size > 0) {

      if (mActionMode == null) {
        AppCompatActivity parentAppCompatActivity = (AppCompatActivity)getActivity();
        mActionMode = parentAppCompatActivity.startSupportActionMode(mActionModeCallback);
      }
      updateSelectedCount();
    }
  }


  @Override
  public boolean onItemClicked(int story, int position) {
    boolean shouldHideActionBar = false;
    if (mActionMode != null) {
      toggleSelection(story, position);
      shouldHideActionBar = true;

    }
    return shouldHideActionBar;
  }

  private void toggleSelection(int story, int position) {
    mStoryListAdapter.toggleSelection(story, position);
    updateSelectedCount();
  }

  /**
   * The title is the count followed by the label, for example "3 " plus the text for three
   * stories. At 0 the mode is finished, and its destroy callback clears the selection and nulls
   * mActionMode.
   */
  private void updateSelectedCount() {
    int selectedItemCount = mStoryListAdapter.getSelectedItemCount();
    if (mActionMode != null) {
      mActionMode.setTitle(String.valueOf(selectedItemCount) + " " + getString(R.string.z2_story_selected_text));
      MenuItem item = mActionMode.getMenu()
          .findItem(R.id.menu_remove);
      if (selectedItemCount <= 0) {
        item.setVisible(false);
        mActionMode.finish();
      } else {
        item.setVisible(true);
        mActionMode.invalidate();
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (mActionMode != null) {
      mActionMode.finish();
    }
  }

  /**
   * OK does not delete directly: it sets mIsDeletionReq and finishes the mode, and the removal
   * happens in onDestroyActionMode. Cancel leaves the mode and the selection as they were.
   */
  private void showDeleteDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.zoobeapp3_storypicker_delete_message_body)
        .setTitle(R.string.zoobeapp3_storypicker_delete_message_title);
    builder.setPositiveButton(R.string.age_gate_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // if the request is being attended, once we leave the action mode event we can delete the stories
        mIsDeletionReq = true;
        mActionMode.finish();
      }
    });
    builder.setNegativeButton(R.string.must_login_neg_btn, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });
    AlertDialog dialog = builder.create();

    dialog.show();
  }

  private class ActionModeCallback implements ActionMode.Callback {

    final String TAG = ActionModeCallback.class.getSimpleName();

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater()
          .inflate(R.menu.menu_storypicker_select_action_mode, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false means the menu was not changed here.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
      int id = menuItem.getItemId();
      if (id == R.id.menu_remove) {
        DefaultLogger.d(TAG, "menu_remove");
        showDeleteDialog();
      }
      // Returns false even for the remove item; deletion waits for the dialog.
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Removal runs before clearSelection so it still sees the chosen stories. The flag is reset
      // so a later plain exit does not delete anything.
      if (mIsDeletionReq) {
        mStoryListAdapter.removeSelection();
        mIsDeletionReq = false;
      }
      mStoryListAdapter.clearSelection();
      mActionMode = null;
    }
  }

  public interface MyStoriesFragmentListener {
    void goToLoginScreen();
  }

  @Subscribe
  public void onDisabledSelectionEvent(DisableSelectionModeEvent e) {

    // Drops the selected stories; if the count is then 0 and a mode is active, updateSelectedCount
    // finishes it.
    mStoryListAdapter.removeSelection();
    updateSelectedCount();
  }


  /**
   * Only sets the flag; the view work waits for onStart because the view may not be visible now.
   */
  @Subscribe
  public void catchEvent(LoginSuccessEvent finished) {
    // this is just to change the content of the empty view
    // once we log in the user from this or another activity
    mEmptyViewRefreshReq = true;

  }

  @Override
  public void onItemClick(View view, int position) {
    // When the adapter does not handle the tap as a story click, the tap becomes a selection.
    if (!mStoryListAdapter.onStoryClicked(position)) {
      mStoryListAdapter.onStorySelected(position);
    }
  }

  @Override
  public void onItemLongClick(View view, int position) {
    mStoryListAdapter.onStoryLongClicked(position);
  }



  @Override
  public void onSelectionChanged() {
    updateSelectedCount();
  }

  /**
   * Runs only when the adapter reports a change, and sends its current order for the current user;
   * the result is only logged.
   */
  private void syncStoriesToParse() {
    if (mStoryListAdapter != null && mStoryListAdapter.isChanged()) {
      ParseToolsGalsalio.updateOrderedStories(mStoryListAdapter.getCurrentStories(),
          GalsalioContext.getInstance().getCurrentUser(), new ParseToolsGalsalio.ParseActionCallback() {
            @Override
            public void onActionCompleted(boolean result) {
              if (result) {
                DefaultLogger.d(TAG, "Parse MyStories Ordering was updated successfully!");
              } else {
                DefaultLogger.e(TAG, "Parse MyStories Ordering column was NOT updated :(");
              }
            }
          });
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // The order is synced on every stop, before the adapter is deinitialised.
    syncStoriesToParse();
    if (mStoryListAdapter != null) {
      mStoryListAdapter.deinit();
    }
  }

  @Subscribe
  public void onContentUpdateEvent(ContentUpdateEvent event) {
    if (mStoryListAdapter != null) {
      // Posted through mHandler, so the redraw runs on that handler's looper thread after the
      // current event dispatch ends.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mStoryListAdapter.notifyDataSetChanged();
        }
      });
    }

  }
}
