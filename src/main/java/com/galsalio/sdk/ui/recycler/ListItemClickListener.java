package com.galsalio.sdk.ui.recycler;

/***
 * Clients could implement this listener and set it into adapter to react on item click event
 *
 * @param <VH>  view holder that wraps an item in the list
 */
public interface ListItemClickListener<VH> {
    /**
     * Receives the holder of the clicked item, typed as the adapter's holder.
     */
    void onItemClicked(VH holder);
}
