/*
 * Downloads a sprite sheet whose frames are stacked vertically, cuts it into one PNG file per
 * frame, and reports the result by local broadcast. Each start command becomes a DownloadRequest.
 * A request whose url is already current or queued is dropped; the rest are queued and handled one
 * at a time through curRequest. processRequestQueue takes the head, downloadBitmap fetches it,
 * SpriteCutterTask cuts it in the background, and onSpriteCut routes to onRequestComplete or
 * onRequestFailed. Those two broadcast the result, clear curRequest and pull the next request, and
 * the service stops itself once the queue is empty.
 */
package com.galsalio.sdk.sprites;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.StoryCharAnimation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnimationDownloadService extends Service {

	private static final String TAG = "Galsalio.Init.AnimationDownloadService";

	public static final String ACTION_DOWNLOAD = "com.galsalio.sdk.sprites.ACTION_DOWNLOAD";
	public static final String ACTION_DOWNLOAD_COMPLETE = "com.galsalio.sdk.sprites.ACTION_DOWNLOAD_COMPLETE";
    public static final String ACTION_DOWNLOAD_ERROR = "com.galsalio.sdk.sprites.ACTION_DOWNLOAD_ERROR";
	public static final String EXTRA_URL = "com.galsalio.sdk.sprites.url";
	/**
	 * Private extras pass data only from getDownloadIntent to the DownloadRequest constructor.
	 */
	private static final String EXTRA_FRAMES = "com.galsalio.sdk.sprites.frames";
    private static final String EXTRA_ASPECT_RATIO = "com.galsalio.sdk.sprites.aspectRatio";

	/**
	 * Non-null while a request is downloading or being cut, which stops processRequestQueue from
	 * starting a second one; every finishing path clears it before asking for the next request.
	 */
	private DownloadRequest curRequest;
	/**
	 * Handled first in, first out: new requests are appended and processRequestQueue removes index
	 * 0.
	 */
	private List<DownloadRequest> requestQueue = new ArrayList<>();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started through intents.
		return null;
	}

	public static Intent getDownloadIntent(Context context, StoryCharAnimation storyAnimation) {
		Intent i = new Intent(context, AnimationDownloadService.class);
		i.setAction(ACTION_DOWNLOAD);
        i.putExtra(EXTRA_URL, storyAnimation.getSpriteUrl());
        i.putExtra(EXTRA_FRAMES, storyAnimation.getNumFrames());
        i.putExtra(EXTRA_ASPECT_RATIO, storyAnimation.getAspectRatio());

		return i;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		DefaultLogger.i(TAG, "onStartCommand - " + action + "  curReqeust?=" + (curRequest != null) + "  queue len=" + requestQueue.size());
		
		DownloadRequest req = new DownloadRequest(intent);
		
		// A duplicate gets no broadcast of its own; listeners hear the result of the earlier
		// request with the same url.
		if (requestAlreadyInQueue(req)) {
			DefaultLogger.w(TAG, "request already in queue : " + req.url );
			// START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
			// intent if the process is killed.
			return START_REDELIVER_INTENT;
		}

		requestQueue.add(req);
		processRequestQueue();

		return START_REDELIVER_INTENT;
	}
	
	private boolean requestAlreadyInQueue(DownloadRequest newRequest) {
		if (curRequest != null && curRequest.url.equals(newRequest.url)) {
			return true;
		}
		
		for (DownloadRequest req : requestQueue) {
			if (newRequest.url.equals(req.url)) {
				return true;
			}
		}
		
		return false;
	}

	// activates the next download request in the queue.  if the queue is empty, stops the service
    private void processRequestQueue() {
		if (curRequest != null) {
			DefaultLogger.d(TAG, "processRequestQueue - already processing request");
			return;
		}
		
		// Reached when the last request finishes, so the service stops itself once nothing is
		// pending.
		if (requestQueue.size() == 0) {
			DefaultLogger.i(TAG, "processRequestQueue - requestQueue empty, stopping service");
			stopSelf();
			return;
		}
		
		DefaultLogger.i(TAG, "processRequestQueue - processing next request - queue size=" + requestQueue.size());
		curRequest = requestQueue.remove(0); 
		downloadBitmap(curRequest);
    }

	private void downloadBitmap(final DownloadRequest request) {
		final String url = request.url;
		final int numFrames = request.numFrames;
		DefaultLogger.d(TAG, "downloadBitmap - " + url);
		
		// The same last-frame check SpriteBitmapLoader uses; when it passes, the network is
		// skipped and completion is broadcast at once.
		if (SpriteBitmapLoader.isDownloaded(this, url, numFrames)) {
			DefaultLogger.w(TAG, "bitmap already downloaded - " + url);
			onRequestComplete();
			return;
		}
		
		GalsalioCacheManager.loadImageNoCache(url, new GalsalioCacheManager.EasyImageListener() {
			@Override
			public void onImageLoaded(String url, Bitmap bitmap) {
				// A null bitmap is how this callback signals a failed download, so it is turned
				// into an error broadcast.
				if (bitmap == null) {
					DefaultLogger.e(TAG, "bitmap download error - bitmap is null!");
					onRequestFailed();
					return;
				}

				DefaultLogger.d(TAG, "bitmap downloaded");
				request.bitmap = bitmap;

				SpriteCutterTask task = new SpriteCutterTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}
		});
	}
	
	// task to cut the sprite into pieces and save it to disk.  it's run on the thread pool so that multiple
	// tasks can run at once
	private class SpriteCutterTask extends AsyncTask<DownloadRequest, Void, DownloadRequest> {
		@Override
		protected DownloadRequest doInBackground(DownloadRequest... params) {
			DownloadRequest request = params[0];

            // On failure every frame file is deleted, so isDownloaded, which looks only at the
            // last frame, cannot mistake a partial set for a finished one.
            request.success = cutSpritesheet(request.bitmap, request);
            if (!request.success) {
                for (int i=0; i<request.numFrames; i++) {
                    SpriteBitmapLoader.urlToFile(AnimationDownloadService.this, request.url, i).delete();
                }
            }
            // The sheet has already been recycled inside cutSpritesheet; dropping the reference
            // keeps it from being used again.
            request.bitmap = null;
            return request;
		}
		
		@Override
		protected void onPostExecute(DownloadRequest request) {
			AnimationDownloadService.this.onSpriteCut(request);
		}

		private boolean cutSpritesheet(Bitmap spriteSheet, DownloadRequest request) {
			int w = spriteSheet.getWidth();
			int h = spriteSheet.getHeight();
			// Integer division: for h=1000 and numFrames=3, spriteH is 333 and frames start at
			// y=0, 333 and 666, leaving row 999 unused.
			int spriteH = h / request.numFrames;

			DefaultLogger.d(TAG, "cutSpritesheet - bitmap dims=" + w + "," + h + "  numframes=" + request.numFrames + " spriteH=" + spriteH + "  total h=" + request.numFrames*spriteH);

			boolean success = true;
			for (int i=0; i<request.numFrames; i++) {
				int offsetY = i*spriteH;
				// Because spriteH is h / numFrames, offsetY + spriteH never exceeds h, so the min
				// keeps the crop inside the sheet.
				int remainingH = h - offsetY;
				try {
					Bitmap sprite = Bitmap.createBitmap(spriteSheet, 0, i*spriteH, w, Math.min(spriteH, remainingH));
					try {
						File target = SpriteBitmapLoader.urlToFile(AnimationDownloadService.this, request.url, i);
						FileOutputStream outstream = new FileOutputStream(target);
						try {
							// PNG is lossless, so Bitmap.compress ignores the quality value of 85
							// here.
							sprite.compress(Bitmap.CompressFormat.PNG, 85, outstream);
							outstream.flush();
						} finally {
							outstream.close();
						}
					} finally {
						sprite.recycle();
					}
				}

				catch (IOException | RuntimeException e) {
					e.printStackTrace();
					success = false;
				}
			}

			spriteSheet.recycle();
			return success;
		}
	}

	// called when the service has finished cutting a spritesheet.  notifies listeners and processes the
	// next request from the queue
	private void onSpriteCut(DownloadRequest request) {
		DefaultLogger.d(TAG, "spritesheet cut - done! - " + request.url);
		// If a result arrives for a request that is not current, it is dropped without a
		// broadcast, and curRequest is left as it was.
		if (curRequest != request) {
			DefaultLogger.e(TAG, "Request mismatch!  This should never happen!");
			return;
		}

		if (!request.success) {
			onRequestFailed();
			return;
		}

		onRequestComplete();
	}
	
	private void onRequestComplete() {
		Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
		// Reads curRequest before clearing it, so both finish paths need it to be non-null when
		// they are called.
		intent.putExtra(EXTRA_URL, curRequest.url);
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		broadcaster.sendBroadcast(intent);
		
		curRequest = null;
		processRequestQueue();
	}

    private void onRequestFailed() {
        Intent intent = new Intent(ACTION_DOWNLOAD_ERROR);
        intent.putExtra(EXTRA_URL, curRequest.url);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        broadcaster.sendBroadcast(intent);

        curRequest = null;
        processRequestQueue();
    }

	private static class DownloadRequest {
		public String url;
		public int numFrames;
		/**
		 * Holds the downloaded sheet only between the download callback and the cutting task.
		 */
		public Bitmap bitmap;
		public boolean success;
        public int[] aspectRatio;

		public DownloadRequest(Intent intent) {
			url = intent.getStringExtra(EXTRA_URL);
			// Defaults to 0 when the extra is missing.
			numFrames = intent.getIntExtra(EXTRA_FRAMES, 0);

            // check to see if the aspect ratio was specified in the intent.  the array must be of size 2.
            aspectRatio = intent.getIntArrayExtra(EXTRA_ASPECT_RATIO);
            if (aspectRatio != null) {
                // For example {16, 9} is kept, while {16, 0} or an array of length 3 becomes null.
                if (aspectRatio.length != 2 || aspectRatio[0] == 0 || aspectRatio[1] == 0) {
                    aspectRatio = null;
                }
            }
		}
	}
}
