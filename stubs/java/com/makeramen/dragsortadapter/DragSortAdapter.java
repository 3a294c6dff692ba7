// Stand-in for the makeramen DragSortAdapter library (not served by a registry): a RecyclerView
// adapter whose items are reordered by dragging; the adapter says where an item may move.
package com.makeramen.dragsortadapter;

import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;

public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final RecyclerView recyclerView;
    private long draggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (draggingId == RecyclerView.NO_ID) return false;
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    View under = DragSortAdapter.this.recyclerView.findChildViewUnder(event.getX(), event.getY());
                    int to = under == null ? RecyclerView.NO_POSITION : DragSortAdapter.this.recyclerView.getChildAdapterPosition(under);
                    int from = getPositionForId(draggingId);
                    if (from >= 0 && to >= 0 && from != to && move(from, to)) notifyItemMoved(from, to);
                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                    int position = getPositionForId(draggingId);
                    draggingId = RecyclerView.NO_ID;
                    if (position >= 0) notifyItemChanged(position);
                    onDrop();
                }
                return true;
            }
        });
    }

    /** The id of the item being dragged, or RecyclerView.NO_ID. */
    public long getDraggingId() {
        return draggingId;
    }

    public abstract int getPositionForId(long id);

    /** Moves an item in the data; false refuses the move. */
    public abstract boolean move(int fromPosition, int toPosition);

    public void onDrop() {
    }

    void startDrag(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        View itemView = holder.itemView;
        draggingId = getItemId(position);
        itemView.startDrag(null, holder.getShadowBuilder(itemView, new Point(itemView.getWidth() / 2, itemView.getHeight() / 2)),
                draggingId, 0);
        notifyItemChanged(position);
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        private final DragSortAdapter<?> adapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        public final void startDrag() {
            adapter.startDrag(this);
        }

        public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint) {
            return new View.DragShadowBuilder(itemView);
        }
    }
}
