/*
 * Adapts a list of items for a RecyclerView, with header views before the items and footer views
 * after them in one position range. Subclasses supply the items, their ids and positions, view
 * inflation and binding. This class maps each adapter position to a header, item or footer through
 * view types, wraps every view in an ItemViewHolder, and forwards item clicks to one listener.
 * Selection is held as a single id and turned back into an item and position through the subclass
 * lookups when rows bind or the selection changes.
 */
package com.galsalio.sdk.ui.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<E> extends RecyclerView.Adapter<ItemViewHolder<E>> {

    private IListItemClickListener<E> listener;
    private List<View> headerViews = new ArrayList<View>();
    private List<View> footerViews = new ArrayList<View>();

    /**
     * Id of the single selected item, or null when nothing is selected; rows are compared against
     * it through getItemIdObj at bind time.
     */
    private Object selectedItemId;

    /**
     * When false, a holder that already holds an equal item is not rebound, though its selected
     * state is still refreshed.
     */
    protected boolean bindViewOnSameItem = true;
    /**
     * Set to true for the whole of onBindViewHolder and reset on every exit path.
     */
    protected boolean onBind;

    @Override
    public final ItemViewHolder<E> onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder<E> holder;
        // View types 20 and up index footerViews and types 10 to 19 index headerViews, so types
        // from getListItemViewType must stay below 10; for example, type 21 returns the second
        // footer view.
        if (viewType >= 20) {
            View v = footerViews.get(viewType - 20);
            holder = new ItemViewHolder<>(v);
        } else if (viewType >= 10) {
            View v = headerViews.get(viewType - 10);
            holder = new ItemViewHolder<>(v);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = onCreateView(parent, viewType, inflater);
            holder = new ItemViewHolder<>(v);
            // Only list rows get the click handler; it reads the holder's item at click time, so a
            // rebind changes what is reported.
            final ItemViewHolder<E> clickHolder = holder;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(clickHolder);
                }
            });
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(ItemViewHolder<E> holder, int position) {
        onBind = true;
        // Header and footer positions fall outside 0 to getListItemCount()-1 and are not bound,
        // since their views are fixed.
        int itemPos = position - getHeaderCount();
        if (itemPos < 0 || itemPos >= getListItemCount()) {
            onBind = false;
            return;
        }

        E item = getItemAtPos(itemPos);
        View view = holder.itemView;
        if (view == null) {
            onBind = false;
            return;
        }

        if (bindViewOnSameItem || !item.equals(holder.item)) {
            holder.item = item;
            onBindView(view, item, itemPos);
        }
        view.setSelected(isSelectedItem(item));

        onBind = false;
    }

    public void onRecycledView(View view, E item, int position) {
        // Override on adapter
    }

    @Override
    public void onViewRecycled(ItemViewHolder<E> holder) {
        // Only list rows reach onRecycledView; header and footer holders return early.
        int position = holder.getAdapterPosition();
        int itemPos = position - getHeaderCount();
        if (itemPos < 0 || itemPos >= getListItemCount()) {
            return;
        }

        E item = getItemAtPos(itemPos);
        View view = holder.itemView;
        if (view == null) {
            return;
        }

        onRecycledView(view, item, itemPos);

        super.onViewRecycled(holder);
    }

    public abstract View onCreateView(ViewGroup parent, int viewType, LayoutInflater inflater);

    /**
     * Bind the view when a new item is set or on rebind called
     */
    public abstract void onBindView(View view, E item, int position);


    private void onItemClicked(ItemViewHolder<E> holder) {
        if (null != listener)
            listener.onItemClicked(holder.item);
    }

    public void setOnItemClickListener(IListItemClickListener<E> listener) {
        this.listener = listener;
    }

    public void addHeaderView(View v) {
        headerViews.add(v);
        // The new header is the last header, so its adapter position equals its index.
        notifyItemInserted(headerViews.size() - 1);
    }

    public void addFooterView(View v) {
        footerViews.add(v);
        // A new footer always lands at the end, so the last adapter position is the inserted one.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
     public final int getItemCount() {
        return getListItemCount() + getHeaderCount() + getFooterCount();
    }

    protected int getHeaderCount() {
        return headerViews.size();
    }

    protected int getFooterCount() {
        return footerViews.size();
    }

    public abstract int getListItemCount();
    public abstract List<E> getItems();
    public abstract E getItemAtPos(int itemPos);

    @Override
    public final int getItemViewType(int position) {
        // Example with 2 headers and 5 items: position 0 gives listPos -2 and type 10, position 3
        // gives item 1, and position 7 gives footer 0 and type 20.
        int listPos = position - getHeaderCount();
        int listCount = getListItemCount();
        if (listPos < 0) {
            return getHeaderItemViewType(position);
        } else if (listPos < listCount) {
            return getListItemViewType(listPos);
        } else {
            return getFooterItemViewType(listPos - listCount);
        }
    }


    protected abstract int getListItemViewType(int position);

    protected int getHeaderItemViewType(int position) {
        return 10 + position;
    }

    protected int getFooterItemViewType(int position) {
        return 20 + position;
    }

    public void clearSelection() {
        if (selectedItemId != null) {
            E deselectItem = getItemById(selectedItemId);
            // getItemPosition returns an item index, so the header count is added to get the
            // adapter row to redraw.
            int deselectItemPos = getItemPosition(deselectItem);
            selectedItemId = null;
            if (deselectItemPos >= 0) {
                notifyItemChanged(getHeaderCount() + deselectItemPos);
            }
        }
    }

    public void selectItem(E item) {
        if (item == null) {
            selectItemAtPos(-1);
        } else {
            selectItemAtPos(getItemPosition(item));
        }
    }

    public void selectItemAtPos(int itemPos) {
        // Clearing first redraws the old row as unselected; a negative itemPos, as from
        // selectItem(null) or an item not found, leaves nothing selected.
        clearSelection();
        if (itemPos >= 0) {
            selectedItemId = getItemIdObj(getItemAtPos(itemPos));
            notifyItemChanged(getHeaderCount() + itemPos);
        }
    }

    public void selectItemById(Object id) {
        clearSelection();
        if (id != null) {
            // The id is kept even when no matching item is found, so getSelectedItemId still
            // returns it.
            selectedItemId = id;
            E item = getItemById(id);
            int position = getItemPosition(item);
            if (position >= 0) {
                notifyItemChanged(getHeaderCount() + position);
            }
        }
    }

    public abstract E getItemById(Object id);
    public abstract Object getItemIdObj(E item);
    public abstract int getItemPosition(E item);

    public E getSelectedItem() {
        return selectedItemId == null ? null : getItemById(selectedItemId);
    }

    public int getSelectedPosition() {
        // Returns an item index without headers, or -1 when nothing is selected.
        return selectedItemId == null ? -1 : getItemPosition(getSelectedItem());
    }

    public Object getSelectedItemId() {
        return selectedItemId;
    }

    protected boolean isSelectedItem(E item) {
        return item != null && selectedItemId != null && getItemIdObj(item).equals(selectedItemId);
    }

    public void setMoreLoading(boolean loading) {
        View loadMoreView = null;
        // The first footer view is treated as the load-more indicator; with no footers this does
        // nothing.
        if (footerViews.size() > 0) {
            loadMoreView = footerViews.get(0);
        }
        if (loading) {
            if (loadMoreView != null) {
                loadMoreView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadMoreView != null) {
                loadMoreView.setVisibility(View.GONE);
            }
        }
    }

}
