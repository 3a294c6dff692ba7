package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter whose items are {@link AsymmetricItem}s.
 */
public abstract class AGVRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

  /** Return the {@link AsymmetricItem} for the given {@code realPosition}. */
  public abstract AsymmetricItem getItem(int realPosition);
}
