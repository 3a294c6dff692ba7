package com.galsalio.sdk.ui.recycler;

import java.util.ArrayList;
import java.util.List;

/***
 * Simple adapter for standard list
 *
 * @param <E>  type of an item
 */
public abstract class ListRecyclerAdapter<E> extends BaseRecyclerAdapter<E> {

    protected List<E> items = new ArrayList<>();

    @Override
    public int getListItemCount() {
        return items.size();
    }

    @Override
    public List<E> getItems() {
        return items;
    }

    @Override
    public E getItemAtPos(int itemPos) {
        // Out-of-range positions return null instead of throwing.
        return itemPos >= 0 && itemPos < items.size()  ? items.get(itemPos) : null;
    }

    @Override
    public E getItemById(Object id) {
        // Items are their own ids, so the id is cast back unchecked. A wrong type fails only where
        // the result is used.
        return id == null ? null : (E) id;
    }

    @Override
    public int getItemPosition(E item) {
        return item == null ? -1 : items.indexOf(item);
    }

    @Override
    public Object getItemIdObj(E item) {
        return item;
    }

    /***
     * Remove item from the list and update UI
     *
     * @param item  will be removed
     */
    public void removeItem(final E item) {
        // An item not in the list gives index -1, which the positional overload ignores.
        removeItem(items.indexOf(item));
    }

    /***
     * Remove item from the list and update UI
     *
     * @param itemPos  will be removed. Position in the item list, without header offset.
     */
    public void removeItem(final int itemPos) {
        if (itemPos >= 0 && itemPos < items.size()) {
            items.remove(itemPos);
            // Adapter positions include headers, so the header count is added to the list index.
            notifyItemRemoved(getHeaderCount() + itemPos);
        }
    }

    public void addItem(E item) {
        addItem(items.size(), item);
    }

    public void addItem(final int itemPos, E item) {
        // There is no bounds check, so a position outside 0..size throws
        // IndexOutOfBoundsException.
        items.add(itemPos, item);
        notifyItemInserted(getHeaderCount() + itemPos);
    }

    /***
     * Set new list of items. Update UI.
     * The provided list instance is used directly, not copied.
     *
     * @param items  list of items. Can be null. In that case item list will be cleared.
     */
    public void setItems(List<E> items) {
        boolean isNull = items == null || items.isEmpty();
        // Null and empty lists are treated alike, and nothing is notified when the adapter is
        // already empty.
        if ( isNull && this.items.isEmpty()) {
            return; // no changes
        }
        if (isNull) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    /***
     * Clear state of the adapter
     * <br>list of items will be cleared, as well as any selections
     */
    public void reset() {
        setItems(null);
        clearSelection();
    }

}
