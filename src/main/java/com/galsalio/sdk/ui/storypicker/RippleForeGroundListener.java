/*
 * Touch listener for a story card that moves the card's ripple hotspot to the finger, sets and
 * clears the card's pressed state, and on touch-down reports the touched story to the picker
 * listener. setCardView must be called before any touch arrives. The touched view's tag gives the
 * index into the item list.
 */
package com.galsalio.sdk.ui.storypicker;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;

import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.views.StoryCardItem;

import java.util.List;

public class RippleForeGroundListener implements View.OnTouchListener {
  CardView mCardView;
  private StoryPickerFragment.StoryActionListener mStoryPickerListener;
  private List<StoryCardItem> mListItems;

  public RippleForeGroundListener setCardView(CardView cardView,
                                              StoryPickerFragment.StoryActionListener listener,
                                              List<StoryCardItem> listItems) {
    mCardView = cardView;
    mStoryPickerListener = listener;
    mListItems = listItems;
    return this;
  }

  @Override
  public boolean onTouch(View v, MotionEvent motionEvent) {
    // Update the coordinates for hotspots for the foreground
    float touchX = motionEvent.getX() + v.getLeft();
    float touchY = motionEvent.getY() + v.getTop();

    // drawableHotspotChanged is available from API 21 onwards.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      mCardView.drawableHotspotChanged(touchX, touchY);
    }

    switch (motionEvent.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        mCardView.setPressed(true);
        // The tag must be an Integer; a missing tag fails when it is unboxed.
        int storyPosition = (int) v.getTag();
        if (mStoryPickerListener != null) {
          mStoryPickerListener.onStoryItemSelected(mListItems.get(storyPosition).getCharStory(), storyPosition);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        mCardView.setPressed(false);
        break;
    }
    // Returns false so clicks and other handlers still receive the event.
    return false;
  }
}
