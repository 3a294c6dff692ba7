package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Packs the items of a wrapped {@link AGVRecyclerViewAdapter} into rows of an
 * {@link AsymmetricRecyclerView}. A row is as tall as its first item; further items go side by
 * side, and items shorter than the row stack in a column of their own width. The wrapped
 * adapter's holders are kept per view type and reused.
 */
public class AsymmetricRecyclerViewAdapter<T extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<AsymmetricRecyclerViewAdapter.RowViewHolder<T>> implements AGVBaseAdapter<T> {

  /** One row: its columns, each a list of item positions from top to bottom. */
  static class Row {
    final int height;
    int usedColumns;
    final List<int[]> columnSpans = new ArrayList<>(); // {width, filled height}
    final List<List<Integer>> columns = new ArrayList<>();

    Row(int height) {
      this.height = height;
    }

    /** Adds the item when it fits and says whether it did. */
    boolean add(int position, int colSpan, int rowSpan, int numColumns) {
      int last = columns.size() - 1;
      if (last >= 0 && columnSpans.get(last)[0] == colSpan && columnSpans.get(last)[1] + rowSpan <= height) {
        columnSpans.get(last)[1] += rowSpan;
        columns.get(last).add(position);
        return true;
      }
      if (usedColumns + colSpan <= numColumns && rowSpan <= height) {
        usedColumns += colSpan;
        columnSpans.add(new int[]{colSpan, rowSpan});
        List<Integer> column = new ArrayList<>();
        column.add(position);
        columns.add(column);
        return true;
      }
      return false;
    }
  }

  static class RowViewHolder<T extends RecyclerView.ViewHolder> extends RecyclerView.ViewHolder {
    final List<AsymmetricViewHolder<T>> items = new ArrayList<>();

    RowViewHolder(LinearLayout row) {
      super(row);
    }
  }

  private final AsymmetricRecyclerView recyclerView;
  private final AGVRecyclerViewAdapter<T> wrappedAdapter;
  private final LinearLayoutPoolObjectFactory layoutFactory;
  private final SparseArray<ArrayDeque<AsymmetricViewHolder<T>>> pool = new SparseArray<>();
  private List<Row> rows = new ArrayList<>();

  public AsymmetricRecyclerViewAdapter(Context context, AsymmetricRecyclerView recyclerView,
                                       AGVRecyclerViewAdapter<T> wrappedAdapter) {
    this.recyclerView = recyclerView;
    this.wrappedAdapter = wrappedAdapter;
    this.layoutFactory = new LinearLayoutPoolObjectFactory(context);
    wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        notifyDataSetChanged();
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount) {
        notifyDataSetChanged();
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        notifyDataSetChanged();
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        notifyDataSetChanged();
      }

      @Override
      public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        notifyDataSetChanged();
      }
    });
    registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        rows = calculateRows();
      }
    });
    rows = calculateRows();
  }

  List<Row> calculateRows() {
    int numColumns = recyclerView.getNumColumns();
    List<Integer> pending = new ArrayList<>();
    for (int i = 0; i < getActualItemCount(); i++) pending.add(i);
    List<Row> result = new ArrayList<>();
    while (!pending.isEmpty()) {
      AsymmetricItem first = getItem(pending.get(0));
      Row row = new Row(Math.max(1, first.getRowSpan()));
      for (int i = 0; i < pending.size(); ) {
        AsymmetricItem item = getItem(pending.get(i));
        int colSpan = Math.max(1, Math.min(item.getColumnSpan(), numColumns));
        if (row.add(pending.get(i), colSpan, Math.max(1, item.getRowSpan()), numColumns)) {
          pending.remove(i);
        } else if (recyclerView.isAllowReordering() && row.usedColumns < numColumns) {
          i++;
        } else {
          break;
        }
      }
      result.add(row);
    }
    return result;
  }

  @Override
  public int getItemCount() {
    return rows.size();
  }

  /** Rows are all of one kind; the items' own view types are the wrapped adapter's. */
  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public int getActualItemCount() {
    return wrappedAdapter.getItemCount();
  }

  @Override
  public AsymmetricItem getItem(int position) {
    return wrappedAdapter.getItem(position);
  }

  @Override
  public RowViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
    LinearLayout row = layoutFactory.createObject();
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    return new RowViewHolder<>(row);
  }

  @Override
  public void onBindViewHolder(RowViewHolder<T> holder, int position) {
    releaseItems(holder);
    LinearLayout rowLayout = (LinearLayout) holder.itemView;
    rowLayout.removeAllViews();
    Row row = rows.get(position);
    int columnWidth = recyclerView.getColumnWidth();
    int spacing = recyclerView.getRequestedHorizontalSpacing();
    int divider = recyclerView.getDividerHeight();
    for (int c = 0; c < row.columns.size(); c++) {
      LinearLayout column = layoutFactory.createObject();
      column.setOrientation(LinearLayout.VERTICAL);
      int width = row.columnSpans.get(c)[0] * columnWidth + (row.columnSpans.get(c)[0] - 1) * spacing;
      LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      columnParams.leftMargin = c == 0 ? 0 : spacing;
      rowLayout.addView(column, columnParams);
      for (int itemPosition : row.columns.get(c)) {
        AsymmetricViewHolder<T> item = onCreateAsymmetricViewHolder(itemPosition, column, wrappedAdapter.getItemViewType(itemPosition));
        onBindAsymmetricViewHolder(item, column, itemPosition);
        int rowSpan = Math.max(1, getItem(itemPosition).getRowSpan());
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(width,
            rowSpan * columnWidth + (rowSpan - 1) * divider);
        itemParams.bottomMargin = divider;
        column.addView(item.itemView, itemParams);
        holder.items.add(item);
      }
    }
  }

  /** Takes a pooled holder of this view type, or has the wrapped adapter create one. */
  @Override
  public AsymmetricViewHolder<T> onCreateAsymmetricViewHolder(int position, ViewGroup parent, int viewType) {
    ArrayDeque<AsymmetricViewHolder<T>> free = pool.get(viewType);
    if (free != null && !free.isEmpty()) return free.pop();
    return new AsymmetricViewHolder<>(wrappedAdapter.createViewHolder(parent, viewType));
  }

  @Override
  public void onBindAsymmetricViewHolder(AsymmetricViewHolder<T> holder, ViewGroup parent, int position) {
    wrappedAdapter.bindViewHolder(holder.wrappedViewHolder, position);
  }

  @Override
  public void onViewRecycled(RowViewHolder<T> holder) {
    releaseItems(holder);
  }

  private void releaseItems(RowViewHolder<T> holder) {
    for (AsymmetricViewHolder<T> item : holder.items) {
      wrappedAdapter.onViewRecycled(item.wrappedViewHolder);
      if (item.itemView.getParent() instanceof ViewGroup) {
        ((ViewGroup) item.itemView.getParent()).removeView(item.itemView);
      }
      int type = item.wrappedViewHolder.getItemViewType();
      ArrayDeque<AsymmetricViewHolder<T>> free = pool.get(type);
      if (free == null) pool.put(type, free = new ArrayDeque<>());
      free.push(item);
    }
    holder.items.clear();
  }
}
