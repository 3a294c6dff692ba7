/*
 * Defers a menu selection: when run, it calls selectItem on the stored component with the stored
 * item id.
 */
package com.galsalio.sdk.menu;

public class DLSelectItemRunnable implements Runnable {

  private DLMenuComponent mActivity;
  private int mItemId;

  public DLSelectItemRunnable(DLMenuComponent act, int itemId) {
    mActivity = act;
    mItemId = itemId;
  }

  public void run() {
    mActivity.selectItem(mItemId);
  }

}
