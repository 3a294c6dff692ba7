/*
 * Shows a horizontal strip of character bundles and loads their bar drawables in the background
 * before revealing the strip. A host calls setBundles with the full list; doSetBundles keeps the
 * bundles allowed for the user's age, creates or refreshes the adapter, and loadBundlesBitmaps
 * hands the bundles still lacking drawables to a BundleBarLoader. The loader reports each drawable
 * through onBundleBitmapsReady and finishes with onBarReadyToBeDrawn, which checks again for
 * missing drawables before selecting the initial bundle and hiding the progress bar. The isLoading
 * and isLoaded flags keep at most one loader running at a time. setBundles needs onCreateView to
 * have run first, since it uses the list view and progress bar.
 */
package com.galsalio.sdk.ui.carousel;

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
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.tasks.BundleBarLoader;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.carousel.adapters.BundleBarAdapter;

import java.util.ArrayList;
import java.util.List;

public class BundleSelectorFragment extends BaseFragment
        implements BundleBarLoader.BarLoaderListener, BundleBarAdapter.Callbacks {

    private static final String TAG = "Galsalio.Bundle.Selector";

    /**
     * isLoading is true while a BundleBarLoader is running; isLoaded becomes true once the adapter
     * reports no bundles missing drawables.
     */
    private boolean isLoading = false;
    private boolean isLoaded = false;
    private RecyclerView mBundlesListView;
    private List<CharBundle> mBundles;
    private BundleBarLoader mBarLoader;
    private BundleBarAdapter mAdapter;

    private ProgressBar mLoadingBar;
    private ContentUpdateManager mContentHelper;
    /**
     * Result of chooseInitialBundleId, which is selected in the adapter only after loading
     * finishes.
     */
    private int initBundleId;

    /**
     * Passes false and 0 to chooseInitialBundleId, then returns the chosen id so the caller can
     * match its own selection.
     */
    public int setBundles(List<CharBundle> bundles) {
        Log.d(TAG, "setBundles");
        initBundleId = ContentJSONModel.chooseInitialBundleId(bundles, false, 0);
        doSetBundles(bundles);
        return initBundleId;
    }

    /**
     * Same as the one-argument form, but passes true with selectedId to chooseInitialBundleId.
     */
    public int setBundles(List<CharBundle> bundles, int selectedId) {
        Log.d(TAG, "setBundles  selected=" + selectedId);

        initBundleId = ContentJSONModel.chooseInitialBundleId(bundles, true, selectedId);
        doSetBundles(bundles);

        return initBundleId;
    }

    private void doSetBundles(List<CharBundle> bundles) {

        // Rebuilt on every call, and the user age is read once for each bundle; bundles that fail
        // shouldShowInBundleBar never reach the adapter.
        mBundles = new ArrayList<CharBundle>();

        // add all bundles that should be in the bar
        for(CharBundle b : bundles) {
            if(b.shouldShowInBundleBar(GalsalioContext.config().getUserAge(getActivity()))) mBundles.add(b);
        }
        Log.d(TAG, "doSetBundles - " + mBundles.size() + " of " + bundles.size());

        // The first call builds the adapter on the list view from onCreateView; later calls only
        // swap its bundles. The adapter is also set back to null when a load finds the fragment
        // detached, so the next call builds a new one.
        if(mAdapter == null) {
            mAdapter = new BundleBarAdapter(getActivity(), mBundlesListView, mBundles);
            mAdapter.setCallbacks(this);
            mBundlesListView.setAdapter(mAdapter);

        } else {
            mAdapter.setBundles(mBundles);
        }

        // load bitmaps
        isLoaded = false;
        // isLoaded is reset so the missing-drawable check runs again. If a loader is already
        // running, this call starts nothing and the check runs again when that loader finishes.
        loadBundlesBitmaps();
    }

    /**
     * A loader starts only when none is running and some bundle lacks drawables. Example: two of
     * five bundles lack drawables and isLoading is false, so a loader starts with those two and
     * isLoading becomes true; an empty list instead sets isLoaded and starts nothing.
     */
    private void loadBundlesBitmaps() {
        Log.d(TAG, "loadBundlesBitmaps - loading?-" + isLoading + "  loaded?=" + isLoaded);

        // build list of bundles that are missing drawables
        List<CharBundle> bundlesToLoad = mAdapter.getBundlesMissingDrawables();

        // if it's all set, we are good
        if (bundlesToLoad.isEmpty())
            isLoaded = true;

        // start to build the bar
        if (isLoading == false && isLoaded == false) {
            isLoading = true;

            // getResources throws IllegalStateException when the fragment is not attached to an
            // activity; the catch drops the adapter and loader and clears both flags so a later
            // call can start over.
            try {
                mLoadingBar.setVisibility(View.VISIBLE);
                Resources res = getResources();

                mBarLoader = new BundleBarLoader(res, this);
                mBarLoader.load(bundlesToLoad);

            } catch (IllegalStateException e) {
                Log.e(TAG, "Fragment is not attached, no need to build the ui");
                mAdapter = null;
                mBarLoader = null;
                isLoading = false;
                isLoaded = false;
            }
        }
    }

    @Override
    public void onBundleBitmapsReady(CharBundle bundle, StateListDrawable drawable) {
        // Drawables arrive one bundle at a time and are stored in the adapter as they come.
        mAdapter.addBundleDrawable(bundle, drawable);
    }

    @Override
    public void onBarReadyToBeDrawn() {
        Log.d(TAG, "onBarReadyToBeDrawn - " + (getActivity() != null));

        // Detached: clearing both flags lets the next setBundles start a fresh load.
        if (getActivity() == null) {
            isLoaded = false;
            isLoading = false;
        } else {
            mBarLoader = null;

            isLoading = false;
            // Bundles set while this load was running may still be missing drawables.
            loadBundlesBitmaps();
            // If the check above found more bundles missing drawables, a new loader is running,
            // and the strip is revealed when that one finishes instead.
            if (isLoading || !isLoaded) return;
            mAdapter.getBundleById(initBundleId);
            mAdapter.setSelectedBundle(initBundleId);
            mLoadingBar.setVisibility(View.GONE);
            mBundlesListView.invalidate();
            Log.d(TAG, "holder size = " + mBundlesListView.getWidth() + "," + mBundlesListView.getHeight());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disposed in onDestroy; onBundleSelected uses it to mark new bundles as seen.
        mContentHelper = new ContentUpdateManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_bundles, container, false);

        mBundlesListView = (RecyclerView) rootView.findViewById(R.id.bundles_holder);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mBundlesListView.setLayoutManager(manager);

        mLoadingBar = (ProgressBar) rootView.findViewById(R.id.loading_bar);

        Log.i(TAG, "onCreateView - " + rootView.getHeight());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated - " + view.getHeight());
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

    /**
     * Adapter callback: a new bundle is marked as seen before the selection is forwarded to the
     * host with byUser set to true.
     */
    @Override
    public void onBundleSelected(CharBundle bundle) {
        if(bundle.isNew())
            mContentHelper.markBundleAsSeen(bundle);

        mCallbacks.onBundleSelected(bundle, true);
    }

    /**
     * Before the first setBundles the adapter is null, so the call only logs an error.
     */
    public void setSelectedBundle(int bundleId) {
        if (mAdapter == null)
            Log.e(TAG, "setSelectedBundle failed - adapter not created");
        else
            mAdapter.setSelectedBundle(bundleId);
    }


    public interface Callbacks {

        /**
         * Callback for when an item has been selected.
         */
        public void onBundleSelected(CharBundle bundle, boolean byUser);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used until callbacks are set.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onBundleSelected(CharBundle bundle, boolean byUser) {
        }
    };
    /**
     * Starts as the no-op listener, so onBundleSelected can run before setCallbacks is called.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
}
