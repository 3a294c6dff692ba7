/*
 * Contract a grid exposes to its rows: column and spacing metrics, debug and reordering flags, and
 * click forwarding.
 */
package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

import android.view.View;

interface AsymmetricView {
  boolean isDebugging();
  int getNumColumns();
  int getColumnWidth();
  boolean isAllowReordering();
  void fireOnItemClick(int position, View view);
  boolean fireOnItemLongClick(int position, View view);
  int getRequestedHorizontalSpacing();
  int getDividerHeight();
}
