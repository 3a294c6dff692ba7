/*
 * A subclass of AsymmetricRecyclerViewAdapter that adds no behavior of its own: its only
 * constructor hands the context, the asymmetric recycler view and the wrapped item adapter
 * straight to the superclass.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.adapters;

import android.content.Context;

import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AGVRecyclerViewAdapter;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricRecyclerView;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricRecyclerViewAdapter;

public class AssymetricStoryListAdapter extends AsymmetricRecyclerViewAdapter {


    public AssymetricStoryListAdapter(Context context, AsymmetricRecyclerView listView, AGVRecyclerViewAdapter adapter) {
        super(context, listView, adapter);
    }
}
