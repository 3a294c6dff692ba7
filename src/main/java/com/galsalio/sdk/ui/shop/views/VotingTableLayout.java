package com.galsalio.sdk.ui.shop.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.galsalio.sdk.models.VotingImages;

import java.util.ArrayList;
import java.util.List;

/**
 * Places item views row by row with numColumns per row and keeps a single selection among them.
 */
public class VotingTableLayout extends TableLayout implements View.OnClickListener{

	private int numColumns = 1;
	private int viewsAdded = 0;
	private List<TableRow> rows = new ArrayList<TableRow>();
	/**
	 * views and items are parallel lists: index i of one belongs to index i of the other.
	 */
	private List<View> views = new ArrayList<View>();
	private List<VotingImages> items = new ArrayList<VotingImages>();

	private VotingListener listener;

	public interface VotingTableItemView {
		/** Deselects the item */
		public void setNoneSelected();
		/** Sets the item as not selected */
		public void setOtherSelected();
		/** Selects this item */
		public void select();
		/** Sets the item data to the UI */
		public void setItem(VotingImages data);
	}

	public interface VotingListener {
		public void onSelected(VotingImages image);
	}

	public VotingTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStretchAllColumns(true);
        setShrinkAllColumns(true);
	}

	public VotingTableLayout(Context context) {
		super(context);
		setStretchAllColumns(true);
        setShrinkAllColumns(true);
	}


	/**
	 * Adds a view for the given item to the table and makes it selectable.
	 *
	 * @param view
	 * 			child for the tableLayout
	 * @param item
	 * 			item passed to the listener when the view is clicked
	 */
	public void addView(View view, VotingImages item) {
		views.add(view);
		items.add(item);

		view.setOnClickListener(this);
		// A new view follows the table's current enabled state.
		view.setEnabled(isEnabled());

		addViewToLayout(view);
	}

	public void setVoteListener(VotingListener listener) {
		this.listener = listener;
	}

	/** sets number of columns per row, clears and rebuilds the layout */
	public void setColumns(int columns) {
		numColumns = columns;
		clearLayout();
		for(View view : views) {
			addViewToLayout(view);
		}
	}

	public void clear() {
		clearLayout();
		views.clear();
		items.clear();
	}

	private void clearLayout() {
		viewsAdded = 0;
		removeAllViews();
		for (TableRow row : rows) {
			row.removeAllViews();
		}
		rows.clear();
	}

	private void addViewToLayout(View view) {
		if (numColumns == 1) {
			addView(view);
		} else { // will take rows from top to bottom, and columns from left to right.
			// With 3 columns, the fifth view (viewsAdded 4) goes to row 1, column 1.
			int row = viewsAdded / numColumns;
			int column = viewsAdded % numColumns;
			TableRow tableRow;
			if(rows.size() > row) {
				tableRow = rows.get(row);
			} else {
				tableRow = generateRow();
				rows.add(tableRow);
			}
			tableRow.addView(view);
		}
		viewsAdded++;
	}


	private TableRow generateRow() {
		final TableRow tableRow = new TableRow(getContext());
	    // Every row gets a weight equal to numColumns.
	    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, numColumns);

		tableRow.setLayoutParams(lp);

		addView(tableRow);
		return tableRow;
	}



	@Override
	public void setEnabled(boolean enabled) {
		// views is still null when the superclass constructor calls this
		if (views != null) {
			for(View view : views) {
				view.setEnabled(enabled);
			}
			super.setEnabled(enabled);
		}
	}

	@Override
	public void onClick(View v) {
		// A view not added through addView(View, VotingImages) gives -1. All items are then shown
		// unselected and the listener is not told.
		int selectedId = views.indexOf(v);
		setSelectedId(selectedId);

		if (selectedId >= 0 && listener != null) {
			listener.onSelected(items.get(selectedId));
		}
	}


	/**
	 * Matches by equals. An item not in the table clears the selection.
	 */
	public void selectItem(VotingImages selectedItem) {
		setSelectedId(items.indexOf(selectedItem));
	}

	private void setSelectedId(int id) {
		// An index out of range leaves every item in the neutral state instead of the faded "other
		// selected" state.
		final boolean isNoneSelected = (id < 0 || id >= views.size());
		for (int i=0; i<views.size(); i++) {
			View view = views.get(i);

			if (view instanceof VotingTableItemView) {
				VotingTableItemView itemView = (VotingTableItemView)view;
				if (i == id) {
					itemView.select();
				} else if (isNoneSelected) {
					itemView.setNoneSelected();
				} else {
					itemView.setOtherSelected();
				}
			} else {
				// Views that are not VotingTableItemView only get the plain selected state.
				view.setSelected(i == id);
			}
		}
	}
}
