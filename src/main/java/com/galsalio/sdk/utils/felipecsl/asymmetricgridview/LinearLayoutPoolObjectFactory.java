package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Default factory for LinearLayout
 */
public class LinearLayoutPoolObjectFactory implements PoolObjectFactory<LinearLayout> {
  private final Context context;

  public LinearLayoutPoolObjectFactory(final Context context) {
    this.context = context;
  }

  /**
   * Creates a new <code>LinearLayout</code> object
   * @return A new <code>LinearLayout</code> object.
   */
  @Override
  public LinearLayout createObject() {
    // Each call builds a fresh LinearLayout with no XML attributes, so default styling applies.
    return new LinearLayout(context, null);
  }
}
