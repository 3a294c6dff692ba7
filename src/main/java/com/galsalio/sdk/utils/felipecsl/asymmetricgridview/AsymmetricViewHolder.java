package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

import android.support.v7.widget.RecyclerView;

/**
 * Holds one item's view holder from the wrapped adapter while the item sits inside a grid row.
 */
public class AsymmetricViewHolder<VH extends RecyclerView.ViewHolder> extends RecyclerView.ViewHolder {
  final VH wrappedViewHolder;

  public AsymmetricViewHolder(VH wrappedViewHolder) {
    super(wrappedViewHolder.itemView);
    this.wrappedViewHolder = wrappedViewHolder;
  }

  public VH getWrappedViewHolder() {
    return wrappedViewHolder;
  }
}
