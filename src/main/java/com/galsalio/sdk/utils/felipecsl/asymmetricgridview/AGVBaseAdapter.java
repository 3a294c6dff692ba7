/*
 * Adapter contract for the asymmetric grid: gives each position's view type and AsymmetricItem
 * spans, and creates and binds AsymmetricViewHolder wrappers around T holders.
 */
package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

interface AGVBaseAdapter<T extends RecyclerView.ViewHolder> {
  int getItemViewType(int position);

  int getActualItemCount();

  AsymmetricItem getItem(int position);

  void onBindAsymmetricViewHolder(AsymmetricViewHolder<T> holder, ViewGroup parent, int position);

  AsymmetricViewHolder<T> onCreateAsymmetricViewHolder(int type, ViewGroup parent, int viewType);

  void notifyDataSetChanged();
}
