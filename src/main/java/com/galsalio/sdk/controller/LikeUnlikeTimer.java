/*
 * Debounces like and unlike taps. Each toggle flips the pending value, updates the button at once
 * and restarts the timer. When the timer fires and no call is in flight, it sends doLike or
 * doUnlike if the pending value differs from the last confirmed one. The owner reports the outcome
 * through onLiked or onUnliked, which clears the in-flight flag. On success it records the value
 * and restarts the timer, so a toggle made during the call is sent next. finishUp sends any
 * remaining difference immediately and then drops the listener.
 */
package com.galsalio.sdk.controller;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.utils.TimerUtil;

public class LikeUnlikeTimer implements TimerUtil.TimerCallback
{
	private static final String TAG	= "LikeUnlikeTimer";

	private TimerUtil			timer;
	private boolean				isCalling;
	private boolean newValue;
	private boolean storedValue;
	private Callbacks	listener;

    public static interface Callbacks
    {
        public void doLike();
        public void doUnlike();
        
        public void updateButton(boolean isLiked);
    }

	public LikeUnlikeTimer(Callbacks listener)
	{
		this.listener = listener;
		timer = new TimerUtil(800, 1);
		reset(false);
	}

	public void reset(boolean isLiked)
	{
		timer.stopTimer();
		newValue = storedValue = isLiked;
		isCalling = false;
	}

	public void setStoredValue(boolean isLiked)
	{
		// Resets only when the confirmed value really changes, so an unchanged report does not
		// throw away a pending toggle.
		if (storedValue != isLiked)
		{
			reset(isLiked);
		}
	}

	public void toggle()
	{
		newValue = !newValue;
		DefaultLogger.i(TAG, "toggle - " + newValue);
		timer.stopTimer();
		timer.startTimer(this);

		updateButton(newValue);
	}
	
	@Override
	public void onTimer(int tick, boolean isLastIteration)
	{
		DefaultLogger.d(TAG, "onTimer - isCallling=" + isCalling + "  stored=" + storedValue + "  new=" + newValue);
		if (!isCalling && newValue != storedValue)
		{
			doCall(newValue);
		}
	}

	private void doCall(boolean newValue)
	{
		DefaultLogger.i(TAG, "doCall - " + newValue);
		isCalling = true;
		if (newValue)
		{
			doLike();
		}
		else
		{
			doUnlike();
		}
	}

	public void onLiked(boolean success)
	{
		onCallResponse(true, success);
	}

	public void onUnliked(boolean success)
	{
		onCallResponse(false, success);
	}
	private void onCallResponse(boolean isNewValueLike, boolean success)
	{
		DefaultLogger.d(TAG, "onCallResponse calling=" + isCalling + "  " + (isNewValueLike ? "like" : "unlike") + " - success=" + success + "  stored=" + storedValue);
		if (isCalling)
		{
			isCalling = false;
			if (success)
			{
				storedValue = isNewValueLike;
				timer.stopTimer();
				timer.startTimer(this);
			}
			else
			{
				// On failure the timer is not restarted. If stored was false and a like failed,
				// stored stays false and nothing is resent until the next toggle.
				storedValue = !isNewValueLike;
			}
		}
	}

	public void finishUp()
	{
		timer.stopTimer();
		// The last call is sent while the listener is still attached; later responses only change
		// local fields.
		if (newValue != storedValue)
			doCall(newValue);

		listener = null;
	}

    private void doLike()
    {
        if (listener != null)
            listener.doLike();
    }

    private void doUnlike()
    {
        if (listener != null)
            listener.doUnlike();
    }

    private void updateButton(boolean isLiked)
    {
        if (listener != null)
            listener.updateButton(isLiked);
    }
}
