/*
 * Records which row asked for a context menu and hands that record to the menu framework.
 * showContextMenuForChild stores the row's adapter position and item id, and getContextMenuInfo
 * returns it, so code handling the menu can cast the menu info to RecyclerViewContextMenuInfo.
 */
package com.galsalio.sdk.ui.chat.views.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * A RecyclerView whose context menu knows the adapter position of the row it was opened for.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    /**
     * Null until a menu is first opened; afterwards it keeps the last row's info until another row
     * opens a menu.
     */
    private RecyclerViewContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        // A view not bound to an adapter row, for example one being removed, gives a negative
        // position (NO_POSITION), and no menu is shown for it.
        if (position < 0) {
            return false;
        }
        // Set before calling super, because the menu is built during that call and reads
        // getContextMenuInfo. The id is RecyclerView.NO_ID unless the adapter has stable ids.
        mContextMenuInfo = new RecyclerViewContextMenuInfo(position, getChildItemId(originalView));
        return super.showContextMenuForChild(originalView);
    }

    public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public final int position;
        public final long id;

        public RecyclerViewContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }
    }
}
