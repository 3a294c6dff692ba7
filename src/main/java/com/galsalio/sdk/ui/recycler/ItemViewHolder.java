/*
 * Row holder that also stores the item last bound to its view.
 */
package com.galsalio.sdk.ui.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder<E> extends RecyclerView.ViewHolder {
    public E item;

    public ItemViewHolder(View view) {
        super(view);
    }
}
