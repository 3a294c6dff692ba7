package com.galsalio.sdk.ui.recycler;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper base class for RecyclerViews that manages a list of items of type E.  Subclasses should
 * determine the type and functionality of the ViewHolder and implement onCreateViewHolder and
 * onBindViewHolder.
 * <p>
 * Methods are provided for adding or removing items in a list, but instead item order should be
 * controlled by rearranging the contents of the underlying list, and then calling setItems() to force the entire
 * list to be rebound by the RecyclerView.  The individual add/remove methods should be reserved for use when
 * you know for sure that only a single element has changed.
 * <p>
 * This class also has built-in single-item selection. When an item is selected its view(holder) is dispatched a
 * call to View.setSelected(true).  Positions may still be negative should the selected item be removed from the
 * list, or if the setItems() call resulted in an empty list.
 * <p>
 * Implements: RecyclerView.Adapter
 */
@Deprecated
public abstract class OldBaseRecyclerAdapter<E, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Internal list of elements.
     */
    private List<E> items = new ArrayList<>();

    /**
     * Currently selected item (or null if no selection).  Note that if the item is removed from
     * the list we keep a reference to it in case it's later added again; so removing an item does
     * NOT modify getSelectedItem() until selectItem() is called again explicitly.
     */
    private E selectedItem;


    /**
     * Returns the total number of items including any header cells.
     */
    @Override
    public int getItemCount() {
        // Header cells come first. An adapter position is the list index plus getHeaderCount(),
        // and every notify call below adds that offset.
        return getListItemCount() + getHeaderCount();
    }


    /**
     * Returns the number of items in the list.
     */
    public int getListItemCount() {
        return items.size();
    }


    /**
     * Overriding classes should return the number of leading header cells.
     */
    public int getHeaderCount() {
        return 0;
    }


    /**
     * The current list of items.
     */
    public List<E> getItems() {
        return items;
    }


    /**
     * Returns the item at the given position.
     */
    public E getItem(int itemPos) {
        // Any out-of-range index, including negative ones, gives null instead of throwing.
        // selectItem(-1) relies on this to clear the selection.
        E item = null;

        try {
            item = items.get(itemPos);
        }
        catch(IndexOutOfBoundsException e) {
            // not in a list, null
        }

        return item;
    }


    /**
     * Returns the position of the given item.
     */
    public int getItemPosition(E item) {
        // A null item gives -1 without searching. indexOf matches by equals() and returns the
        // first match when there are duplicates.
        return (item == null)? -1 : items.indexOf(item);
    }


    /**
     * Removes a specific item.
     */
    public void removeItem(E item) {
        // An item that is not in the list gives -1, which the range check below turns into a
        // no-op.
        removeItem(items.indexOf(item));
    }


    /**
     * Removes a specific item.
     */
    public void removeItem(int itemPos) {
        // safety check
        if(itemPos < 0 || itemPos >= items.size()) {
            return;
        }

        // remove from list and tell recycler
        items.remove(itemPos);
        notifyItemRemoved(getHeaderCount() + itemPos);
    }


    /**
     * Adds an item to the end of the list.
     */
    public void addItem(E item) {
        addItem(items.size(), item);
    }


    /**
     * Adds an item in the given position.
     */
    public void addItem(int itemPos, E item) {
        // There is no range check here. A position outside 0..size() throws from List.add.
        items.add(itemPos, item);
        notifyItemInserted(getHeaderCount() + itemPos);
    }


    /**
     * Sets the entire list of items to display. Currently requires a full refresh of the list
     * and so should be used with care (see documentation for underlying notifyDataSetChanged()).
     */
    public void setItems(final List<E> items) {
        // check if both lists empty
        boolean listEmpty = (items == null) || items.isEmpty();
        // Skips the full refresh when nothing was shown and nothing will be.
        if (listEmpty && this.items.isEmpty()) {
            return;
        }

        // replace old list
        if (listEmpty) {
            // An empty or null argument leaves a new empty list. A non-empty one is kept by
            // reference, so later changes the caller makes to it reach this adapter without any
            // notify call.
            this.items = new ArrayList<>();
        }
        else {
            this.items = items;
        }

        // tell recycler
        notifyDataSetChanged();
    }


    /**
     * Resets adapter state by clearing list of items and any selection.
     */
    public void reset() {
        // Items are cleared first. clearSelection then finds no position for the old selection and
        // notifies no cell.
        setItems(null);
        clearSelection();
    }


    /**
     * Clears selection state without modifying list contents.
     */
    public void clearSelection() {
        if(selectedItem != null) {
            // The position is looked up before the reference is dropped, so the old cell can still
            // be redrawn unselected.
            int deselectItemPos = items.indexOf(selectedItem);
            selectedItem = null;

            if(deselectItemPos >= 0) {
                notifyItemChanged(getHeaderCount() + deselectItemPos);
            }
        }
    }


    /**
     * Sets a selection state for the requested item.  Any previous selection is modified accordingly.
     */
    public void selectItem(E item) {
        if(item == null) {
            selectItem(-1);
        }
        else {
            selectItem(items.indexOf(item));
        }
    }


    /**
     * Sets a selection state for the item in the given position.  Any previous selection is modified
     * accordingly.
     */
    public void selectItem(int itemPos) {
        // An out-of-range position selects null, which clears the selection.
        E newSelectedItem = getItem(itemPos);

        // look up old selection position
        int deselectItemPos = -1;
        if(selectedItem != null) {
            // The old position must be found before selectedItem is overwritten. Otherwise the old
            // cell would never be told to redraw.
            deselectItemPos = items.indexOf(selectedItem);
        }

        // set new state and update old/new cells if needed
        selectedItem = newSelectedItem;
        if (deselectItemPos >= 0) {
            notifyItemChanged(getHeaderCount() + deselectItemPos);
        }
        if (itemPos >= 0) {
            notifyItemChanged(getHeaderCount() + itemPos);
        }
    }


    /**
     * The item that is currently selected (or null if there is no selection).
     */
    public E getSelectedItem() {
        return selectedItem;
    }


    /**
     * Currently selected item's position or negative if there is no current selection.  Note
     * that this position may also become negative should the selected item leave the list as the result
     * of a removeItem() or setItems() call, until selectItem() is explicitly called again.
     */
    public int getSelectedPosition() {
        return getItemPosition(selectedItem);
    }
}
