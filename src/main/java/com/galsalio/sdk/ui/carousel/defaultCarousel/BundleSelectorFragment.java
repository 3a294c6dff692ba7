/*
 * Shows a horizontal RecyclerView bar of character bundles, picks the bundle that should start
 * selected, and loads a StateListDrawable for each bundle through a BundleBarLoader before
 * applying that selection. Callers pass lists through setBundles, which creates or refreshes the
 * BundleBarAdapter and starts a load for bundles still missing drawables. The loader reports each
 * drawable through onBundleBitmapsReady and ends with onBarReadyToBeDrawn, which checks again and
 * selects only when nothing is missing. User selections and reorders from the adapter are
 * forwarded to the registered Callbacks. setBundles needs onCreateView to have run, since it uses
 * the list view and the progress bar.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.tasks.BundleBarLoader;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.carousel.defaultCarousel.adapters.BundleBarAdapter;

import java.util.List;

public class BundleSelectorFragment extends BaseFragment implements BundleBarLoader.BarLoaderListener, BundleBarAdapter.Callbacks {
  private static final String TAG = "Galsalio.Bundle.Selector";

  private RecyclerView mBundlesListView;
  private BundleBarLoader mBarLoader;
  private BundleBarAdapter mAdapter;
  private ContentUpdateManager mContentHelper;

  /**
   * isLoading stays true from the start of a load until onBarReadyToBeDrawn or the not-attached
   * catch clears it, so no second load starts meanwhile; isLoaded is set once the adapter reports
   * no bundle missing a drawable.
   */
  private boolean isLoading = false;
  private boolean isLoaded = false;
  private ProgressBar mLoadingBar;

  /**
   * Chosen by the latest setBundles call and applied to the adapter only after every drawable has
   * loaded.
   */
  private int initBundleId;

  public interface Callbacks {
    void onBundleSelected(CharBundle thebundle, boolean fromUserAction);

    void onBundlesReordered(List<CharBundle> bundles);
  }

  /**
   * A dummy implementation of the {@link Callbacks} interface
   */
  private static Callbacks sDummyCallbacks = new Callbacks() {
    public void onBundleSelected(CharBundle thebundle, boolean fromUserAction) {
    }

    public void onBundlesReordered(List<CharBundle> bundles) {
    }
  };

  /**
   * Chooses the starting bundle with no preferred id (flag false, id 0) and returns it, so the
   * caller knows which bundle will end up selected.
   */
  public int setBundles(List<CharBundle> bundles) {
    Log.d(TAG, "setBundles");

    initBundleId = ContentJSONModel.chooseInitialBundleId(bundles, false, 0);
    doSetBundles(bundles);
    return initBundleId;
  }

  /**
   * Same as the overload above, but hands selected to chooseInitialBundleId as the preferred id
   * with the flag set to true.
   */
  public int setBundles(List<CharBundle> bundles, int selected) {
    Log.d(TAG, "setBundles  selected=" + selected);
    initBundleId = ContentJSONModel.chooseInitialBundleId(bundles, true, selected);
    doSetBundles(bundles);
    return initBundleId;
  }

  /**
   * Builds the adapter on the first call and otherwise swaps in the new list. Clearing isLoaded
   * makes loadBundlesBitmaps check the new list; if a load is already running, isLoading blocks a
   * second one and onBarReadyToBeDrawn runs the check again afterwards.
   */
  private void doSetBundles(List<CharBundle> bundles) {
    Log.d(TAG, "doSetBundles - " + bundles.size() + " of " + bundles.size());
    if (mAdapter == null) {
      mAdapter = new BundleBarAdapter(getActivity(), mBundlesListView, bundles);
      mAdapter.setCallbacks(this);
      mBundlesListView.setAdapter(mAdapter);
    } else {
      mAdapter.setBundles(bundles);
    }
    isLoaded = false;
    loadBundlesBitmaps();
  }

  private void loadBundlesBitmaps() {
    Log.d(TAG, "loadBundlesBitmaps - loading?-" + isLoading + "  loaded?=" + isLoaded);
    List<CharBundle> bundlesToLoad = mAdapter.getBundlesMissingDrawables();

    if (bundlesToLoad.isEmpty()) {
      isLoaded = true;
    }

    if (!isLoading && !isLoaded) {
      isLoading = true;
      // getResources throws IllegalStateException when the fragment is not attached to an
      // activity.
      try { // this try block might throw an IllegalStateException, don't remove it
        Resources res = getResources();
        mLoadingBar.setVisibility(View.VISIBLE);
        mBarLoader = new BundleBarLoader(res, this);
        mBarLoader.load(bundlesToLoad);
      } catch (IllegalStateException ex) {
        // fragment is not attached, no need to build the ui
        Log.e(TAG, "Fragment is not attached, no need to build the ui");
        // With the adapter cleared, the next doSetBundles builds a new one, and setSelectedBundle
        // logs and returns until then.
        mAdapter = null;
        mBarLoader = null;
        isLoading = false;
        isLoaded = false;
        if (mLoadingBar != null) {
          mLoadingBar.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public void onBundleBitmapsReady(CharBundle thebundle, StateListDrawable slDraw) {
    mAdapter.addBundleDrawable(thebundle, slDraw);
  }

  @Override
  public void onBarReadyToBeDrawn() {
    Log.d(TAG, "onBarReadyToBeDrawn - " + (getActivity() != null));

    if (mLoadingBar != null) {
      mLoadingBar.setVisibility(View.GONE);
    }

    // The activity is gone, so the flags are reset and the next setBundles starts a fresh load; no
    // selection is applied.
    if (getActivity() == null) {
      isLoaded = false;
      isLoading = false;
      return;
    }

    mBarLoader = null;
    isLoading = false;
    // Bundles set while this load was running may still be missing drawables.
    loadBundlesBitmaps();
    // A new load has started or bundles are still missing, so the selection waits for the next
    // onBarReadyToBeDrawn.
    if (isLoading || !isLoaded) {
      return;
    }
    mAdapter.getBundleById(initBundleId);
    mAdapter.setSelectedBundle(initBundleId);
    mBundlesListView.invalidate();
    Log.d(TAG, "holder size = " + mBundlesListView.getWidth() + "," + mBundlesListView.getHeight());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created here and disposed in onDestroy; onBundleSelected uses it in between to mark bundles
    // as seen.
    mContentHelper = new ContentUpdateManager(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home_bundles, container, false);
    mBundlesListView = (RecyclerView) view.findViewById(R.id.bundles_holder);
    mBundlesListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    mLoadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
    Log.i(TAG, "onCreateView - " + (view.getHeight()));

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.i(TAG, "onViewCreated - " + (view.getHeight()));

    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.i(TAG, "onAttach - " + (getView() == null ? null : getView().getHeight()));
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  public void setCallbacks(Callbacks callbacks) {
    mCallbacks = callbacks;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mContentHelper.dispose();
    mContentHelper = null;
  }

  @Override
  public void onBundleSelected(CharBundle bundle) {
    if (bundle.isNew()) {
      mContentHelper.markBundleAsSeen(bundle);
    }
    mCallbacks.onBundleSelected(bundle, true);
  }

  /**
   * The fragment's current callback object, which is notified of bundle
   * selection and reordering.
   */
  private Callbacks mCallbacks = sDummyCallbacks;

  /**
   * Does nothing except log when no adapter exists yet, or after the not-attached catch has
   * cleared it.
   */
  public void setSelectedBundle(int bundleId) {
    if (mAdapter == null) {
      Log.e(TAG, "setSelectedBundle failed - adapter not created");
      return;
    }
    mAdapter.setSelectedBundle(bundleId);
  }

  @Override
  public void onBundlesReordered(List<CharBundle> bundles) {
    mCallbacks.onBundlesReordered(bundles);
  }
}
