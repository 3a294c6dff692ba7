/*
 * Keeps media player IllegalStateExceptions inside a VideoView from escaping. At construction it
 * swaps the view's private surface callback for a wrapper, and each time a player may have been
 * made or reset it wraps the player's private prepared listener. Both private values are read by
 * reflection through getPrivateVar; when a read gives null, that wrapping is skipped. Caught
 * errors are logged through DefaultLogger instead of being rethrown.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.galsalio.sdk.logging.DefaultLogger;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * VideoView that wraps the private surface callback and prepared listener of
 * VideoView (found by reflection) so that IllegalStateExceptions thrown by the
 * media player are caught and logged instead of crashing.
 */
public class GalsalioVideoView extends VideoView
{
	public GalsalioVideoView (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public GalsalioVideoView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public GalsalioVideoView (Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		// VideoView's own surface callback; the wrapper forwards every call to it, so the stock
		// behaviour still runs.
		final SurfaceHolder.Callback mSHCallback = getPrivateVar("mSHCallback", SurfaceHolder.Callback.class);
		if (mSHCallback != null)
		{
			SurfaceHolder.Callback stubby = new SurfaceHolder.Callback()
				{
					@Override
					public void surfaceDestroyed(SurfaceHolder holder)
					{
						mSHCallback.surfaceDestroyed(holder);
					}

					@Override
					public void surfaceCreated(SurfaceHolder holder)
					{
						try
						{
							mSHCallback.surfaceCreated(holder);
							// Runs after the original callback, so the listener wrapper goes on
							// whatever player the view holds at that point.
							postOpenVideo();
						}
						catch (IllegalStateException e)
						{
							String err = "Error in surfaceCreated";
							DefaultLogger.e("GalsalioVideoView", err, new IllegalStateException(err));
						}
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
					{
						mSHCallback.surfaceChanged(holder, format, width, height);
					}
				};
				// Removing the original before adding the wrapper stops the holder from calling
				// the original as well.
				getHolder().removeCallback(mSHCallback);
				getHolder().addCallback(stubby);
		}
	}

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers)
    {
    	super.setVideoURI (uri,  headers);
    	// Wraps after the superclass call, because the player and its listener are read fresh each
    	// time.
    	postOpenVideo();
    }	
	
	@Override
	public void resume()
	{
		super.resume();
		postOpenVideo();
	}

	protected void postOpenVideo()
	{
		final MediaPlayer mMediaPlayer = getPrivateVar("mMediaPlayer", MediaPlayer.class);
		final MediaPlayer.OnPreparedListener mPreparedListener = this.getPrivateVar("mPreparedListener", MediaPlayer.OnPreparedListener.class);
		if (mPreparedListener != null && mMediaPlayer != null)
		{
			MediaPlayer.OnPreparedListener stubby = new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						int state = 999;
						try
						{
							// throws IllegalStateException if the player is in an invalid state
							mp.getVideoWidth();
							mPreparedListener.onPrepared(mp);
						}
						catch (IllegalStateException e)
						{
							// If the field can't be read, getPrivateVar gives null, unboxing it
							// throws, and the logged state stays 999.
							try {state = getPrivateVar("mCurrentState", Integer.class);}
							catch (Exception e2) { e.printStackTrace();}
							String err = "Error in onPrepared - " + state + " - " + e;
							DefaultLogger.e("GalsalioVideoView", err, new IllegalStateException(err));
						}
					}
				};
			mMediaPlayer.setOnPreparedListener(stubby);
		}
	}

	private <T> T getPrivateVar(String name, Class<T> clazz)
	{
		T val = null;

		try
		{
			// The lookup is on VideoView itself, since getDeclaredField only sees fields declared
			// by that exact class, not by this subclass.
			Field field = VideoView.class.getDeclaredField(name);
			field.setAccessible( true );
			Object fieldVal = field.get(this);
			field.setAccessible( false );
			// A value of the wrong type throws ClassCastException here, which is caught, so the
			// method returns null.
			val = clazz.cast(fieldVal);
		}
		catch (NoSuchFieldException|IllegalAccessException|ClassCastException  e){}

		return val;
	}
}
