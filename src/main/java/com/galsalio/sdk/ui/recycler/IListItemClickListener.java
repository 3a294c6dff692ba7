/*
 * Callback for a tapped list row, receiving the item bound to it.
 */
package com.galsalio.sdk.ui.recycler;

public interface IListItemClickListener<VH> {

    void onItemClicked(VH item);
}
