/*
 * Builds a thumbnail by loading a background image and a character image through
 * GalsalioCacheManager. It draws both onto one canvas at the configured thumbnail size and returns
 * the result as a bitmap, a JPEG file or JPEG bytes. generateThumb starts both loads. Each load
 * callback stores its bitmap, reports progress and, once both bitmaps are present, starts an
 * AsyncTask that composes the image off the main thread. Only one request runs at a time:
 * isGeneratingThumb turns away new requests, and currentRequest marks the active one, so callbacks
 * that arrive after cancel or after a failure are ignored.
 */
package com.galsalio.sdk.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.cache.utils.BitmapSaver;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoData;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ThumbGenerator {

	private static final String TAG = "Galsalio.ThumbGenerator";

	public static class ThumbGeneratorRequest {
		/**
		 * Result format codes that are compared with resultFormat. A request with any other value
		 * comes back with success still false, because no branch sets it.
		 */
		public static int BITMAP = 0;
		public static int FILE   = 1;
		public static int BYTE_ARRAY = 2;

		public Bitmap characterBitmap;
		public Bitmap stageBitmap;

		public String charFilename;
		public String bgFilename;
		
		/**
		 * Only the output slot that matches resultFormat gets filled, and success tells whether
		 * that worked.
		 */
		public Bitmap thumbBitmap;
		public File thumbFile;
		public byte [] thumbBytes;
		public boolean success;

		public int resultFormat;

		public ThumbGeneratorRequest(String bgFilename, String charFilename, int resultFormat, File thumbFile) {
			this.bgFilename = bgFilename;
			this.charFilename = charFilename;
			this.thumbFile = thumbFile;
			this.resultFormat = resultFormat;
		}

		/**
		 * Each factory takes the background and character image names from the video. Only the
		 * file variant carries an output file.
		 */
		public static ThumbGeneratorRequest bitmapFromVideo(VideoData video) {
			return new ThumbGeneratorRequest(video.getBackgroundImage(), video.getCharacterImage(), BITMAP, null);
		}

		public static ThumbGeneratorRequest fileFromVideo(VideoData video, File outputFile) {
			return new ThumbGeneratorRequest(video.getBackgroundImage(), video.getCharacterImage(), FILE, outputFile);
		}

		public static ThumbGeneratorRequest bytesFromVideo(VideoData video) {
			return new ThumbGeneratorRequest(video.getBackgroundImage(), video.getCharacterImage(), BYTE_ARRAY, null);
		}
		
		public boolean hasBitmaps() {
			// Both load callbacks check this, so whichever image arrives second starts the
			// composition.
			return stageBitmap!=null & characterBitmap!=null;
		}
		
		@Override
		public String toString() {
			return "[bg="+bgFilename+"  char="+charFilename+"]";
		}
	}

	//
	// listener
	//
	public interface ThumbGeneratorListener {
		public void onThumbProgress(float value);
		public void onThumbGenerated(ThumbGeneratorRequest response);
		public void onThumbGeneratorError(ErrorMessage error);
	}

	private ThumbGeneratorListener listener;
	/**
	 * The active request, or null when idle, cancelled or failed. Image callbacks compare against
	 * it by identity, which drops results meant for a replaced request.
	 */
	private ThumbGeneratorRequest currentRequest;
	private ThumbGeneratorTask thumbTask;

	/**
	 * Set when a request starts and cleared on completion, on a load failure or on cancel. While
	 * it is set, generateThumb refuses new requests.
	 */
	private boolean isGeneratingThumb = false;

	/**
	 * The context is not stored.
	 */
	public ThumbGenerator(Context context) {
	}

	public void setListener(ThumbGeneratorListener listener) {
		this.listener = listener;
	}

	public boolean isProcessing() {
		return isGeneratingThumb;
	}

	/**
	 * Clearing currentRequest makes any pending image callbacks fail their identity check. The
	 * task is cancelled without interrupting it, and a cancelled AsyncTask does not call
	 * onPostExecute, so no result reaches the listener.
	 */
	public void cancel() {

		currentRequest = null;

		if (thumbTask!=null) {
			thumbTask.cancel(false);
			thumbTask = null;
		}

		isGeneratingThumb = false;
	}

	public void generateThumbFile(VideoData video, File thumbFile) {
		ThumbGeneratorRequest req = ThumbGeneratorRequest.fileFromVideo(video, thumbFile);
		generateThumb(req);
	}

	public void generateThumbBitmap(VideoData video) {
		ThumbGeneratorRequest req = ThumbGeneratorRequest.bitmapFromVideo(video);
		generateThumb(req);
	}


  public void generateThumbFileBytes(VideoData video) {
    ThumbGeneratorRequest req = ThumbGeneratorRequest.bytesFromVideo(video);
    generateThumb(req);
  }

  public void generateThumb(ThumbGeneratorRequest req) {

    Log.d(TAG, "generateThumb - req=" + req.toString());

    // A request made while another is active is logged and dropped, and the listener gets no
    // callback for it.
    if (isGeneratingThumb) {
			Log.e(TAG, "already generating thumbnail!");
			return;
		}

		isGeneratingThumb = true;

		currentRequest = req;
		// A final reference so the anonymous listeners can compare against this exact request.
		final ThumbGeneratorRequest request = req;

    GalsalioCacheManager.EasyImageListener bgLoaded = new GalsalioCacheManager.EasyImageListener() {
      @Override
      public void onImageLoaded(String url, @Nullable Bitmap bitmap) {
        // Ignores an image that arrives after cancel, after a load failure or after a newer
        // request took over.
        if (currentRequest == request)
          onBGLoaded(bitmap);
      }
    };
    // Both loads start one after the other and may finish in either order, which is why both
    // callbacks check hasBitmaps.
    GalsalioCacheManager.loadImage(currentRequest.bgFilename, bgLoaded);

    GalsalioCacheManager.EasyImageListener charLoaded = new GalsalioCacheManager.EasyImageListener() {
      @Override
      public void onImageLoaded(String url, @Nullable Bitmap bitmap) {
        if (currentRequest == request)
          onCharacterLoaded(bitmap);
      }
    };
    GalsalioCacheManager.loadImage(request.charFilename, charLoaded);
	}

	private void onBGLoaded(Bitmap bg) {

		if (currentRequest==null) {
			Log.w(TAG , "onBGLoaded - currentRequest is null, cancelling");
			return;
		}

		// The bitmap is stored before the null check, so it is stored even when it is null.
		currentRequest.stageBitmap = bg;

		// A missing background ends the request and reports THUMB_BG_LOAD_FAIL. Because
		// currentRequest is now null, the character callback that arrives later fails its identity
		// check and does nothing.
		if (bg == null) {
			Log.e(TAG, "Could not load background");
			currentRequest = null;
			isGeneratingThumb = false;
			if (listener!=null)
			  listener.onThumbGeneratorError(ErrorMessage.THUMB_BG_LOAD_FAIL.setDebugText("Could not load background"));
			return;
		}

		// Progress is 0.25 after the first image and 0.5 after the second.
		updateProgress();

		if (currentRequest.hasBitmaps())
			startThumbGeneratorTask();
	}

	private void onCharacterLoaded(Bitmap character) {

		if (currentRequest==null) {
			Log.w(TAG, "onBGLoaded - currentRequest is null, cancelling");
			return;
		}
		currentRequest.characterBitmap = character;

		// Follows the background path, but reports THUMB_CHAR_LOAD_FAIL.
		if (character == null) {
			Log.e(TAG, "Could not load character bitmap");
			currentRequest = null;
			isGeneratingThumb = false;
			if (listener != null)
				listener.onThumbGeneratorError(ErrorMessage.THUMB_CHAR_LOAD_FAIL.setDebugText("Could not load character bitmap"));
			return;
		}

		updateProgress();

		if (currentRequest.hasBitmaps())
			startThumbGeneratorTask();
	}

	private void startThumbGeneratorTask() {
		// doInBackground receives the request off the main thread. onPostExecute then hands it
		// back on the main thread.
		thumbTask = new ThumbGeneratorTask();
		thumbTask.execute(currentRequest);
	}

	private class ThumbGeneratorTask extends AsyncTask<ThumbGeneratorRequest, /*update*/Void, ThumbGeneratorRequest> {

		private static final String TAG = "ThumbGeneratorTask";

		@Override
		protected ThumbGeneratorRequest doInBackground(ThumbGeneratorRequest... params) {

			ThumbGeneratorRequest req = params[0];

      GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
      int w = config.getThumbWidth();
			int h = config.getThumbHeight();

      // This target covers the whole thumbnail. ScaleToFit.CENTER keeps the aspect ratio and
      // centres the image. For example, a 1000x500 background in a 300x300 thumbnail is scaled by
      // min(0.3, 0.6) = 0.3 to 300x150 and placed 75 pixels down.
      RectF img = new RectF(0f, 0f,w, h);
			Matrix inMatrix = new Matrix();

			// Pixels that neither image covers keep the new bitmap's initial fully transparent
			// value.
			Bitmap videoImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cnv = new Canvas(videoImage);

			// background
			RectF bgOrig = new RectF(0, 0, req.stageBitmap.getWidth(), req.stageBitmap.getHeight());
			inMatrix.setRectToRect(bgOrig, img, Matrix.ScaleToFit.CENTER);
			cnv.drawBitmap(req.stageBitmap, inMatrix, null);

			// character
			RectF charOrig = new RectF(0, 0, req.characterBitmap.getWidth(), req.characterBitmap.getHeight());
			// The character goes through the same fit and is drawn second, so it sits on top of
			// the background.
			inMatrix.setRectToRect(charOrig, img, Matrix.ScaleToFit.CENTER);
			cnv.drawBitmap(req.characterBitmap, inMatrix, null);

			// let go of bitmaps
			req.stageBitmap = null;
			req.characterBitmap = null;

			if (req.resultFormat == ThumbGeneratorRequest.FILE) {

				try {
					// The JPEG is saved at quality 90. If any exception occurs, thumbFile is set
					// to null and success to false.
					BitmapSaver.saveBitmap(videoImage, req.thumbFile, Bitmap.CompressFormat.JPEG, 90);
					req.success = true;
				} catch (Exception ex) {
					req.thumbFile = null;
					req.success = false;
				}

			} else if (req.resultFormat == ThumbGeneratorRequest.BYTE_ARRAY) {

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();

        // compress returns false on failure, and thumbBytes is filled only when it succeeds.
        req.success = videoImage.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayBitmapStream);

        if (req.success) {
          req.thumbBytes = byteArrayBitmapStream.toByteArray();
        }

        try {
          byteArrayBitmapStream.close();
        } catch (Exception e){}

      } else if (req.resultFormat == ThumbGeneratorRequest.BITMAP){
				// The composed bitmap itself is handed over without any compression.
				req.thumbBitmap = videoImage;
				req.success = true;
			}

			return req;
		}

		@Override
		protected void onPostExecute(ThumbGeneratorRequest result) {
			onThumbGenerated(result);
		}
	}

	/**
	 * State is reset before any callback, so a listener can start a new request from inside one.
	 * On failure the listener first gets onThumbGeneratorError and then onThumbGenerated with
	 * success false.
	 */
	public void onThumbGenerated(ThumbGeneratorRequest req) {

		Log.d(TAG, "onThumbGenerated : " + req.toString());

		currentRequest = null;
		thumbTask = null;
		isGeneratingThumb = false;

		if (!req.success) {
			if (listener != null) {
        listener.onThumbGeneratorError(ErrorMessage.THUMB_GENERATE_FAIL.setDebugText("Could not generate thumbnail"));
      }
		}

		if (listener != null)
			listener.onThumbGenerated(req);
	}

	/**
	 * Each loaded image adds 0.25: only the background gives 0.25, and both images give 0.5.
	 * Requires a non-null currentRequest.
	 */
	public float getProgress() {

		float progress = 0;
		if (currentRequest.stageBitmap != null)
			progress += 0.25;
		if (currentRequest.characterBitmap != null)
			progress += 0.25;

		return progress;
	}

	/**
	 * Called only from the two load callbacks, after a non-null image has been stored.
	 */
	private void updateProgress() {
		
		if (listener!=null)
			listener.onThumbProgress(getProgress());
	}
}
