/*
 * Crops an image described by an ImageCropRequest into a bitmap of the requested output size, then
 * writes it as a JPEG on an AsyncTask and reports back through PhotoSaverListener. cropAndSave
 * names the file with generateName, asks the configuration for the output file and starts a
 * CropAndSaveTask. When sampleSize is 1 the task draws the in-memory bitmap straight through the
 * combined matrix. Otherwise it first decodes only the needed region of the source image, then
 * points the request's matrix and bitmap at that region before drawing. generateName keeps state
 * between calls so that names made within one second stay distinct.
 */
package com.galsalio.sdk.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;

import com.galsalio.sdk.cache.utils.BitmapDecoder;
import com.galsalio.sdk.cache.utils.BitmapSaver;
import com.galsalio.sdk.cache.utils.ImageData;
import com.galsalio.sdk.cache.utils.ImageReference;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoCropper {
	private static final String TAG = DefaultLogger.makeLogTag(PhotoCropper.class);

	/**
	 * Suffix counter for names generated in the same wall-clock second as mLastDate.
	 */
	private int mSameSecondCount;
	/**
	 * Millisecond timestamp of the first name made in the current second; generateName compares it
	 * only at whole-second granularity.
	 */
	private long mLastDate;

	/**
	 * Called from onPostExecute: on success onBitmapGenerated and then onPhotoSaved, otherwise
	 * only onPhotoSaveError.
	 */
	public interface PhotoSaverListener {
		void onPhotoSaveError(ErrorMessage error);

		void onPhotoSaved(Uri photoUri);

		void onBitmapGenerated(Bitmap croppedBitmap);
	}

	/**
	 * Integer division by 1000 compares whole seconds. For example, 12:00:00.100 gives
	 * IMG_yyyyMMdd_120000, then 12:00:00.900 gives ..._120000_1 and a third call in that second
	 * gives ..._120000_2. 12:00:01.000 resets the counter and has no suffix. The pattern uses the
	 * default locale and time zone.
	 */
	public String generateName(long dateTaken) {
		Date date = new Date(dateTaken);
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		String title = dateFormat.format(date);
		if ((dateTaken / 1000) == (mLastDate / 1000)) {
			mSameSecondCount++;
			title += "_" + mSameSecondCount;
		} else {
			mLastDate = dateTaken;
			mSameSecondCount = 0;
		}
		return title;
	}

	public void cropAndSave(Context context, ImageCropRequest imageCropRequest,
			PhotoSaverListener photoSaverListener) {
		String title = generateName(System.currentTimeMillis());

		GalsalioConfiguration configuration = GalsalioContext.getInstance().getConfiguration();
		File croppedOutputFile = configuration.getCroppedImageFile(context, title + ".jpg");

		// execute runs doInBackground off the calling thread, then onPostExecute on the main
		// thread.
		new CropAndSaveTask(croppedOutputFile, photoSaverListener).execute(imageCropRequest);
	}

	/**
	 * Non-static, so each task holds its PhotoCropper; croppedBitmap and error are written in
	 * doInBackground and read in onPostExecute.
	 */
	public class CropAndSaveTask extends AsyncTask<ImageCropRequest, Void, Uri> {
		private File outputFile;
		private PhotoSaverListener listener;
		private Bitmap croppedBitmap;
		/**
		 * Reported whenever the result is null; each failure path in doInBackground sets it to a
		 * specific code.
		 */
		private ErrorMessage error = ErrorMessage.GENERAL_ERROR;

		public CropAndSaveTask(File outputFile, PhotoSaverListener listener) {
			this.outputFile = outputFile;
			this.listener = listener;
		}

		@Override
		protected Uri doInBackground(ImageCropRequest... params) {
			Uri uri = null;

			// Only the first request is processed; any further params are ignored.
			ImageCropRequest data = params[0];

			if (data.bitmap == null) {
				error = ErrorMessage.PHOTO_NOT_SAVED;
				return null;
			}

			// Null if allocation ran out of memory, the matrix could not be inverted, or the crop
			// region missed the image.
			croppedBitmap = cropBitmap(data);
			
			if (outputFile == null) {
				DefaultLogger.e(TAG, "outputFile is null - could not save bitmap");
				error = ErrorMessage.GENERAL_ERROR;
			}
			
			else if (croppedBitmap == null) {
				DefaultLogger.e(TAG, "Failed to save bitmap : bitmap could not be generated");
				error = ErrorMessage.CROP_OUT_OF_MEMORY;
			}
        
            else
            {
            	DefaultLogger.i(TAG, "cropandsave-file exists - " + outputFile.exists() + " filename="+outputFile.getPath());
                    try
                    {
                        // JPEG at quality 90; an IOException leaves uri null, so the listener
                        // receives PHOTO_NOT_SAVED.
                        BitmapSaver.saveBitmap(croppedBitmap, outputFile, Bitmap.CompressFormat.JPEG, 90);
                        DefaultLogger.d(TAG, "Bitmap saved successfully "+outputFile.getPath());
                        
						uri = Uri.fromFile(outputFile);
                    }
                    catch (IOException e)
                    {
                        DefaultLogger.e(TAG, "Failed to save bitmap - "+outputFile.getPath() + " - " + e.toString());
						error = ErrorMessage.PHOTO_NOT_SAVED;
                    }
            }
			
			return uri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			if (result == null) {
				listener.onPhotoSaveError(error);
			} else {
				listener.onBitmapGenerated(croppedBitmap);
				listener.onPhotoSaved(result);
			}

			// Drops the task's reference once the bitmap has been handed to the listener.
			croppedBitmap = null;
		}

		private Bitmap cropBitmap(ImageCropRequest data) {
			Bitmap croppedBitmap;
			// With sampleSize 1 the in-memory bitmap already holds full-resolution pixels, so
			// drawing from it loses nothing; a larger value means it was downsampled and the
			// region is decoded again.
			if (data.sampleSize == 1) {
				// crop bitmap directly from existing surface
				croppedBitmap = createCroppedBitmap(data);
			} else {
				// decode a new bitmap with the final region and size,
				// and crop from that.
				croppedBitmap = decodeRegionAndTransform(data);
			}
			return croppedBitmap;
		}

		private Bitmap createCroppedBitmap(ImageCropRequest data) {
			Bitmap destinationBitmap;

			// imageTransformation maps bitmap pixels into crop-window space. Postconcatenating the
			// rect-to-rect mapping then fits the window into the output, uniformly scaled and
			// centred. For example, a 400x300 window at (100,100) into 800x600 gives scale 2 and
			// translate (-200,-200).
			Matrix mtx = new Matrix(data.imageTransformation);

			Matrix surfaceToCroppedCanvasMtx = new Matrix();
			surfaceToCroppedCanvasMtx.setRectToRect(data.cropWindow, new RectF(data.desiredImageSize),
					Matrix.ScaleToFit.CENTER);
			mtx.postConcat(surfaceToCroppedCanvasMtx);

			Canvas mCroppedCanvas;
			int w, h;
			w = data.desiredImageSize.width();
			h = data.desiredImageSize.height();

			// Out-of-memory is caught and turned into null, which doInBackground reports as
			// CROP_OUT_OF_MEMORY.
			try {
				destinationBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError ex) {
				DefaultLogger.e(TAG, "Could not generate bitmap - out of memory", ex);
				return null;
			}

			mCroppedCanvas = new Canvas(destinationBitmap);

			// FILTER_BITMAP_FLAG applies bilinear filtering when the matrix scales the source.
			Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			mCroppedCanvas.drawBitmap(data.bitmap, mtx, mPaint);

			return destinationBitmap;
		}

		private Bitmap decodeRegionAndTransform(ImageCropRequest data) {
			Bitmap destinationBitmap = null;

			DefaultLogger.i(TAG, "---------------------------- CROP ------------------------------");
			DefaultLogger.d(TAG, "original imageSize=" + data.origImageSize);
			DefaultLogger.d(TAG, "dest imageSize=" + data.desiredImageSize);
			DefaultLogger.d(TAG, "crop window=" + data.cropWindow);
			DefaultLogger.d(TAG, "image position xform=" + matrixToString(data.imageTransformation));

			// Inverted in place so it maps crop-window coordinates back to in-memory bitmap
			// pixels; a non-invertible matrix, such as zero scale, aborts the crop.
			Matrix screenToBitmapMtx = new Matrix(data.imageTransformation);
			boolean success = screenToBitmapMtx.invert(screenToBitmapMtx);
			if (!success) {
				DefaultLogger.e(TAG, "Crop error : could not invert transformation matrix!");
				return null;
			}

			// Converts downsampled bitmap pixels to original image pixels, e.g. with sampleSize 4
			// the point (50,30) becomes (200,120).
			screenToBitmapMtx.postScale(data.sampleSize, data.sampleSize);

			RectF desiredBitmapCropRegion = new RectF();
			// Axis-aligned bounding box of the crop window in original pixels, which covers the
			// window even when the transform rotates.
			screenToBitmapMtx.mapRect(desiredBitmapCropRegion, data.cropWindow);

			Rect actualBitmapCropRegion = new Rect();
			ImageData imageData = decodeImageInBounds(data, desiredBitmapCropRegion, actualBitmapCropRegion);
			if (imageData == null) {
				return null;
			}

			Bitmap decodedBitmap = imageData.bitmap;

			// Maps decoded pixels to original pixels by scaling with the decoded sample size and
			// shifting by the region origin, then to in-memory bitmap pixels by dividing by the
			// request's sampleSize. For example, decoded sample 2, region left 1000 and request
			// sample 4 take x=10 to 20, then 1020, then 255.
			Matrix decodedBitmapToOldBitmap = new Matrix();
			decodedBitmapToOldBitmap.postScale(imageData.sampleSize, imageData.sampleSize);
			decodedBitmapToOldBitmap.postTranslate(actualBitmapCropRegion.left, actualBitmapCropRegion.top);
			decodedBitmapToOldBitmap.postScale(1.0f / data.sampleSize, 1.0f / data.sampleSize);

			// setup a data object to store the full final image transformation
			data.imageTransformation = new Matrix(data.imageTransformation);

			// this matrix now transforms from the texture view
			// to the new bitmap coordinates
			data.imageTransformation.preConcat(decodedBitmapToOldBitmap);

			// The request now holds a copied matrix that maps decoded pixels to crop-window space,
			// plus the decoded bitmap, so createCroppedBitmap runs unchanged; the request object
			// itself is modified.
			data.bitmap = decodedBitmap;
			destinationBitmap = createCroppedBitmap(data);

			DefaultLogger.d(TAG, "image samplesize original=" + data.sampleSize + "  decoded=" + imageData.sampleSize);
			DefaultLogger.d(TAG, "crop region=" + actualBitmapCropRegion);
			DefaultLogger.d(TAG, "decoded bitmap size=" + decodedBitmap.getWidth() + "," + decodedBitmap.getHeight());
			DefaultLogger.d(TAG, "decoded to old bitmap = " + matrixToString(decodedBitmapToOldBitmap));
			DefaultLogger.d(TAG, "final matrix xform = " + matrixToString(data.imageTransformation));
			DefaultLogger.i(TAG, "----------------------------------------------------------------");

			// Recycled only after createCroppedBitmap has drawn it into the destination.
			decodedBitmap.recycle();

			return destinationBitmap;
		}

		/**
		 * Rounds the desired bounds into actualBounds, an output parameter, and clips them to the
		 * image size; Rect.intersect leaves only the overlap, and no overlap returns null.
		 */
		private ImageData decodeImageInBounds(ImageCropRequest data, RectF desiredBounds, Rect actualBounds) {
			ImageData imageData;

			RectF bitmapCropRegionContained = new RectF(desiredBounds);
			bitmapCropRegionContained.round(actualBounds);
			if (!actualBounds.intersect(data.origImageSize)) {
				Exception ex = new IllegalArgumentException("image does not intersect with frame - frame="
						+ data.origImageSize + " bounds=" + actualBounds);
				DefaultLogger.e(TAG, "Crop error : image does not intersect with frame! - " + actualBounds, ex);
				return null;
			}

			int finalWidth = data.desiredImageSize.width();
			int finalHeight = data.desiredImageSize.height();

			BitmapDecoder.DecodeOptions decodeOptions = data.decodeOptions;
			decodeOptions.bounds = actualBounds;
			// Output area in pixels, e.g. 800x600 gives 480000; the decode options object is the
			// request's own and is changed here.
			decodeOptions.maxPixels = (finalWidth * finalHeight);

			imageData = BitmapDecoder.decodeSampledBitmap(decodeOptions);
			return imageData;
		}

		/**
		 * Used only for logging; reads translate from indices 0-1, scale from 2-3 and rotation
		 * from 4.
		 */
		private String matrixToString(Matrix mtx) {
			float xform[] = UIUtils.getTransformFromMatrix(mtx, true);
			return "Scale:" + xform[2] + "," + xform[3] + "  Translate:" + xform[0] + "," + xform[1] + "  Rotate:"
					+ xform[4];
		}
	}

	/**
	 * Public, mutable fields; decodeRegionAndTransform replaces bitmap and imageTransformation
	 * while cropping.
	 */
	public static class ImageCropRequest {
		public Matrix imageTransformation;
		public Bitmap bitmap;
		public int sampleSize;
		public RectF cropWindow;
		public Rect desiredImageSize;
		public BitmapDecoder.DecodeOptions decodeOptions;
		public Rect origImageSize;

		public ImageCropRequest(ImageReference image, Bitmap bitmap, int sampleSize, RectF cropFrame,
				Rect targetImageSize, Matrix imageTransformation) {
			this.bitmap = bitmap;
			this.cropWindow = cropFrame;
			this.desiredImageSize = targetImageSize;
			// Reads the desiredImageSize field, so it must be assigned first; origImageSize is
			// then read through the same decode options.
			this.decodeOptions = new BitmapDecoder.DecodeOptions(image, desiredImageSize.width() * desiredImageSize.height());
			this.origImageSize = BitmapDecoder.getImageSize(decodeOptions);
			this.sampleSize = sampleSize;
			this.imageTransformation = imageTransformation;
		}
	}

}
