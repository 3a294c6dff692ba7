/*
 * Configures ItemTouchHelper so that a long press starts dragging a card in any of four
 * directions, and swiping is disabled. Cards of the footer view type get no movement flags and are
 * refused as drop targets. Every move, the start of a drag and the end of a drag are passed on to
 * the adapter, which must reorder its data.
 */
package com.galsalio.sdk.ui.storypicker.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets the user reorder cards by long-press dragging them in any direction. The footer (view type
 * 3) neither moves nor takes a dropped card; swiping is off.
 */
public class RecyclerItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Must match the view type the adapter uses for its footer.
     */
    private static final int FOOTER_TYPE = 3;

    /**
     * The adapter must both move its items and notify the RecyclerView in onItemMove, since the
     * helper only animates.
     */
    public interface ItemTouchHelperAdapter {
        void onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);

        void onItemDragStart(int position);

        void onItemDragEnd();
    }

    private final ItemTouchHelperAdapter mAdapter;

    public RecyclerItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getItemViewType() == FOOTER_TYPE) {
            // Zero flags mean the footer can never be picked up.
            return makeMovementFlags(0, 0);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // Together with the flags above, this keeps the footer at its place: no card can be
        // dropped onto it.
        return target.getItemViewType() != FOOTER_TYPE;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move was applied. With cards A, B and footer F,
        // dragging A over B gives onItemMove(0, 1).
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The view holder is null when the state returns to idle; only the start of a drag is
        // reported here.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            mAdapter.onItemDragStart(viewHolder.getAdapterPosition());
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs once the dragged card has settled, so onItemDragEnd follows the last onItemMove.
        super.clearView(recyclerView, viewHolder);
        mAdapter.onItemDragEnd();
    }
}
