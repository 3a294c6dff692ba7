package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Vertical list of grid rows in which each item spans its own number of columns and rows; the
 * rows are built by {@link AsymmetricRecyclerViewAdapter}. A row unit is as tall as a column is
 * wide.
 */
public class AsymmetricRecyclerView extends RecyclerView {
  private int requestedColumnCount = 2;
  private int requestedHorizontalSpacing;
  private int dividerHeight;
  private boolean allowReordering;
  private int columnWidth;

  public AsymmetricRecyclerView(Context context) {
    this(context, null);
  }

  public AsymmetricRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
  }

  public void setRequestedColumnCount(int count) {
    requestedColumnCount = Math.max(1, count);
    columnWidth = 0;
    requestLayout();
  }

  public int getNumColumns() {
    return requestedColumnCount;
  }

  public void setRequestedHorizontalSpacing(int spacing) {
    requestedHorizontalSpacing = spacing;
    columnWidth = 0;
    requestLayout();
  }

  public int getRequestedHorizontalSpacing() {
    return requestedHorizontalSpacing;
  }

  public void setDividerHeight(int height) {
    dividerHeight = height;
  }

  public int getDividerHeight() {
    return dividerHeight;
  }

  /** Lets a later item move up to fill a gap in an earlier row. */
  public void setAllowReordering(boolean allowReordering) {
    this.allowReordering = allowReordering;
    if (getAdapter() != null) getAdapter().notifyDataSetChanged();
  }

  public boolean isAllowReordering() {
    return allowReordering;
  }

  public int getColumnWidth() {
    return columnWidth;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
    int newColumnWidth = Math.max(0,
        (width - (requestedColumnCount - 1) * requestedHorizontalSpacing) / requestedColumnCount);
    if (width > 0 && newColumnWidth != columnWidth) {
      columnWidth = newColumnWidth;
      // Rows bound with the old width are bound again at the new one.
      if (getAdapter() != null && !isComputingLayout()) getAdapter().notifyDataSetChanged();
    }
    super.onMeasure(widthSpec, heightSpec);
  }
}
