/*
 * Shows the story filters as a grid and keeps track of which filter was last selected. The
 * selected id is restored from saved state, or else from the creation arguments, before the
 * adapter is built, so the same filter is highlighted after recreation. The fragment is the
 * adapter's listener: it records each selection and forwards it to the outside listener. It
 * registers on the shared event bus once the view exists and unregisters in onDestroy.
 */
package com.galsalio.sdk.ui.storypicker;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.storypicker.adapters.FilterItem;
import com.galsalio.sdk.ui.storypicker.adapters.FilterListAdapter;
import com.galsalio.sdk.ui.storypicker.layoutmanagers.GridAutofitLayoutManager;

public class StoryPickerFiltersFragment extends BaseFragment implements FilterListAdapter.FilterListener {

    private static final String TAG = DefaultLogger.makeLogTag(StoryPickerFiltersFragment.class);

    /**
     * Bundle key used both for the creation arguments and for the saved instance state.
     */
    private static final String SELECTED_FILTER_ID = "SELECTED_FILTER_ID";

    public FilterListAdapter mFilterListAdapter;
    /**
     * Outside receiver that each filter selection is forwarded to after this fragment records it.
     */
    private FilterListAdapter.FilterListener mListener;
    private RecyclerView mFiltersRecyclerView;

    /**
     * Held from onAttach to onDetach; the column width and filter setup do nothing while it is
     * null.
     */
    private Activity mActivity;

    /**
     * Zero means no filter was chosen, so the adapter's own default selection is left alone.
     */
    private int mLastSelectedFilterId;

    /**
     * With a null item no arguments are set, and the fragment starts with no preselected filter.
     */
    public static StoryPickerFiltersFragment newInstance(FilterItem lastUsedFilterItem) {

        StoryPickerFiltersFragment fragment = new StoryPickerFiltersFragment();

        if (lastUsedFilterItem != null) {
            Bundle args = new Bundle();
            args.putInt(SELECTED_FILTER_ID, lastUsedFilterItem.id);

            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_FILTER_ID, mLastSelectedFilterId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_story_picker_filters, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Saved state is checked first because it holds the latest selection; the arguments only
        // hold the filter passed in at creation.
        if (savedInstanceState != null) {
            mLastSelectedFilterId = savedInstanceState.getInt(SELECTED_FILTER_ID, 0);
        } else {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                mLastSelectedFilterId = bundle.getInt(SELECTED_FILTER_ID, 0);
            }
        }

        mFiltersRecyclerView = (RecyclerView) view.findViewById(R.id.filters_recycler_view);

        // The adapter must be filled before the row height is set, because the height depends on
        // how many filters there are.
        initFilters();
        setRowsHeight();

        try {
            GalsalioContext.getInstance().getBusInstance().register(this);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not register for Otto events", e);
        }
    }

    /**
     * Splits the screen width evenly across the columns, for example 1080 px / 4 columns = 270 px
     * each. Returns 0 when not attached.
     */
    private int getFilterColumnWidth() {
        int appWidth = 0;
        if (mActivity != null) {
            int totalWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
            float colWidth = (float) totalWidth / getNumColumns();
            appWidth = (int) colWidth;
        }
        return appWidth;
    }

    /**
     * One column per filter, but phones are capped at 4 columns; tablets show every filter on one
     * row.
     */
    private int getNumColumns() {
        int numCols = mFilterListAdapter.getItemCount();
        if (!getActivity().getResources().getBoolean(R.bool.isTablet)) {
            if (numCols > 4) {
                numCols = 4;
            }
        }
        return numCols;
    }

    private void initFilters() {
        if (mActivity != null && mFiltersRecyclerView != null) {
            mFilterListAdapter = new FilterListAdapter(mActivity.getApplicationContext());
            mFilterListAdapter.setListener(this);
            mFilterListAdapter.init();

            GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(mActivity.getApplicationContext(), getFilterColumnWidth());
            mFiltersRecyclerView.setLayoutManager(layoutManager);
            mFiltersRecyclerView.setAdapter(mFilterListAdapter);

            // Applied only after the adapter is initialised and attached, so the saved id marks an
            // item that already exists.
            if (mLastSelectedFilterId != 0) {
                mFilterListAdapter.setSelectedFilterId(mLastSelectedFilterId);
            }
        }
    }

    /**
     * On a phone with more than 4 filters the grid wraps onto a second row, so the base height is
     * doubled. For example, 6 filters make 2 rows at twice z2_filters_height. The new height is
     * set on the parent FrameLayout that holds this fragment.
     */
    private void setRowsHeight() {
        int rowsHeight = Math.round(getContext().getResources().getDimension(R.dimen.z2_filters_height));

        if (mFilterListAdapter.getItemCount() > 4 &&
                !getActivity().getResources().getBoolean(R.bool.isTablet)
                ) {
            rowsHeight = Math.round(rowsHeight * 2);
        }

        CollapsingToolbarLayout.LayoutParams lp = new CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, rowsHeight);

        if (getView() != null && getView().getParent() != null) {
            FrameLayout filtersFragmentView = (FrameLayout) getView().getParent();
            filtersFragmentView.setLayoutParams(lp);
        }
    }

    public void setListener(FilterListAdapter.FilterListener listener) {
        mListener = listener;
    }

    @Override
    public void onFilterItemSelected(FilterItem filterItem) {

        // Kept so that onSaveInstanceState can store the latest choice.
        mLastSelectedFilterId = filterItem.id;

        if (mListener != null) {
            mListener.onFilterItemSelected(filterItem);
        }
    }

    /**
     * Returns null until the view has been created and initFilters has built the adapter.
     */
    public FilterItem getCurrentFilter() {
        return (mFilterListAdapter != null) ? mFilterListAdapter.getCurrentFilter() : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not unregister for Otto events", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mFilterListAdapter == null) {
        }
    }
}
