/*
 * Counts down a story's unlock time once per second and reports formatted strings and the end to a
 * single TickListener. The remaining time is read again from TasksDatabaseHelper on each tick
 * rather than subtracted locally. setListener should come before start, since start reports
 * immediately, and cancel drops the listener and removes the pending tick.
 */
package com.galsalio.sdk.ui.ads;

import android.content.Context;
import android.os.Handler;

import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.utils.TimeUtils;

public class UnlockTimer {

  public interface TickListener {
    void onTick(String timeString);

    void onFinished();
  }

  private Context mContext;
  private CharStory mCharStory;
  /**
   * A no-argument Handler binds to the Looper of the thread that builds this object, so it must be
   * built on a thread with one, and ticks run there.
   */
  private Handler mHandler = new Handler();
  private TickListener mTickListener;

  public void setListener(TickListener listener) {
    mTickListener = listener;
  }

  public void start(Context ctx, CharStory charStory) {

    mContext = ctx;
    mCharStory = charStory;

    final long timeRemaining = TasksDatabaseHelper.getTaskElapsedTimeStamp(mContext, mCharStory);

    // Zero or negative means already unlocked: onFinished fires without any onTick, and nothing is
    // scheduled.
    if (timeRemaining <= 0) {

      if (mTickListener != null) {
        mTickListener.onFinished();
      }
    } else {
      if (mTickListener != null) {
        mTickListener.onTick(TimeUtils.readableTime(timeRemaining));
      }
      mHandler.postDelayed(mTimerTask, getUpdateInterval(timeRemaining));
    }
  }

  private long getUpdateInterval(long timeRemaining) {
    // timeRemaining is ignored, so ticks are always one second apart.
    return 1000L;
  }

  private Runnable mTimerTask = new Runnable() {
    @Override
    public void run() {

      final long timeRemaining = TasksDatabaseHelper.getTaskElapsedTimeStamp(mContext, mCharStory);

      // Unlike start, the final tick reports the zero or negative time before onFinished is
      // called.
      if (mTickListener != null) {
        mTickListener.onTick(TimeUtils.readableTime(timeRemaining));
      }

      if (timeRemaining <= 0) {

        if (mTickListener != null) {
          mTickListener.onFinished();
        }

      } else {
        mHandler.postDelayed(this, getUpdateInterval(timeRemaining));
      }
    }
  };

  public void cancel() {
    mTickListener = null;
    // The listener is cleared as well, so calling start again needs setListener first to receive
    // any ticks.
    mHandler.removeCallbacks(mTimerTask);
  }

}
