package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

import android.os.Parcelable;

/**
 * Parcelable grid item that can span several columns and rows.
 */
public interface AsymmetricItem extends Parcelable {
  /** Return the number of columns this item spans. */
  int getColumnSpan();
  /** Return the number of rows this item spans. */
  int getRowSpan();
}
