package com.zalnovik.dragndroplist;

import android.widget.ListAdapter;

/**
 * The adapter for the {@link DragNDropListView}.
 * Via two special methods responsible to mark a view as a drag view and a handler to start the drag.
 *
 */
public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {

    /**
     * Getting the view which will be triggered for dragging.
     *
     * @return The view resource id.
     */
    public int getDragHandler();

    /**
     * Getting the view which will be triggered for dragging by a long click event. Please notice that this
     * view should not be clickable. The <code>TextView</code> like <code>ImageView</code> can be used.
     *
     * @return The view resource id.
     */
    public int getLongClickDragHandler();
}
