package com.galsalio.sdk.ui.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper implementation of OldBaseRecyclerAdapter that provides a simple default ViewHolder along with an
 * abstract bind implementation closer to the behavior of Android's older ArrayAdapter.  It also sets an
 * OnClickListener on each item view, and dispatches click events through a ListItemClickListener delegate.
 * <p>
 * Subclasses must implement onBindView and onCreateView.
 */
@Deprecated
public abstract class OldSimpleRecyclerAdapter<E> extends OldBaseRecyclerAdapter<E, ItemViewHolder<E>> {

    private ListItemClickListener<E> listener;
    private List<View> headerViews = new ArrayList<>();


    @Override
    public int getHeaderCount() {
        return headerViews.size();
    }


    @Override
    public int getItemViewType(int position) {
        // List items share type 0. The header at position p gets type p+1, so each header has its
        // own type. With two headers, the types are 1 and 2.
        return (position < getHeaderCount())? position + 1 : 0;
    }


    @Override
    public ItemViewHolder<E> onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder<E> holder;

        // Header views are wrapped as given and get no click listener.
        if(viewType > 0) {
            // header view (note: view types start at 1 since 0 is reserved for general item views)
            View v = headerViews.get(viewType - 1);
            holder = new ItemViewHolder<>(v);
        }
        else {
            // inflate new view
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = onCreateView(parent, viewType, inflater);

            holder = new ItemViewHolder<>(v);
            // Clicks report holder.item when the click happens, which is the item last bound to
            // this holder.
            final ItemViewHolder<E> clickedHolder = holder;

            // pass on any single click events
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(clickedHolder);
                }
            });
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(ItemViewHolder<E> holder, int position) {
        // adapter item position
        int itemPos = position - getHeaderCount();

        // check if not a header cell
        if(itemPos >= 0 && itemPos < getListItemCount()) {
            // bind the model just in case
            E item = getItem(itemPos);

            // bind the view
            View view = holder.itemView;
            if(view != null) {
                // Rebinding happens only when the item instance differs. An item changed in place
                // keeps its old binding after notifyItemChanged, but the selection state below is
                // refreshed on every bind.
                if(holder.item != item) {
                    // item changed
                    holder.item = item;

                    // refresh data binding
                    onBindView(view, item, itemPos);
                }

                // check and set selection
                view.setSelected((item != null) && (item == getSelectedItem()));
            }
        }
    }


    /**
     * Implementing classes should set up view binding when this method is called.
     */
    public abstract void onBindView(View v, E item, int itemPos);


    /**
     * This should inflate a layout for a general item view.
     */
    public abstract View onCreateView(ViewGroup parent, int viewType, LayoutInflater inflater);


    /**
     * Dispatches the generic single click event.
     */
    private void onItemClicked(ItemViewHolder<E> holder) {
        if(listener != null) {
            listener.onItemClicked(holder.item);
        }
    }


    /**
     * Set a single click event delegate.
     */
    public void setOnItemClickListener(ListItemClickListener<E> listener) {
        this.listener = listener;
    }


    /**
     * Adds a top header view.
     */
    public void addHeaderView(View v) {
        headerViews.add(v);
        // Headers precede all items, so the new header's index is also its adapter position.
        notifyItemInserted(headerViews.size() - 1);
    }
}
