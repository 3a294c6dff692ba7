/*
 * Lets the user crop one image given by URI and returns the saved result to the caller. onCreate
 * resolves the URI from the intent or saved state into an image reference. A subclass then
 * supplies mImageView and calls initUI, which downloads a remote image to a temp file first or
 * loads a local one directly. A background task decodes a downsampled bitmap and its rotation, and
 * onBackgroundLoaded shows it and enables the buttons. Saving hands the bitmap, sample size, frame
 * rect and view matrix to PhotoCropper, whose success callback finishes with RESULT_OK and the new
 * URI; cancel and load errors finish with RESULT_CANCELED.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.galsalio.sdk.cache.utils.BitmapDecoder;
import com.galsalio.sdk.cache.utils.ImageData;
import com.galsalio.sdk.cache.utils.ImageReference;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.network.download.FileDownloadRequest;
import com.galsalio.sdk.network.download.FileDownloadTask;
import com.galsalio.sdk.network.download.IFileDownloadListener;
import com.galsalio.sdk.photoeditor.PhotoCropper;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.creator.defaultCreator.views.CropImageView;
import com.galsalio.sdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class BaseCropActivity extends BaseActivity implements IFileDownloadListener,
		PhotoCropper.PhotoSaverListener {

	public static final String TAG = DefaultLogger.makeLogTag(BaseCropActivity.class);

	// if image is larger than this, it will be downsampled to not exceed the
	// limit below.
	public static final int MAX_UNCROPPED_IMAGE_PIXELS = 1 << 20;

	public static final String EXTRA_CHARACTER_URL = "com.galsalio.sdk.EXTRA_CHARACTER_URL";
	public static final String EXTRA_ERRORCODE = "com.galsalio.sdk.EXTRA_ERRORCODE";
	public static final String EXTRA_AVATAR_MODE = "com.galsalio.sdk.EXTRA_AVATAR_MODE";
	public static final String EXTRA_FROM_CAMERA = "com.galsalio.sdk.EXTRA_FROM_CAMERA";

	protected CropImageView mImageView;

	private Bitmap mBgBitmap;
	private Uri mBgUri;

	private ImageReference mBgImage;

	private FileDownloadTask mDownloadTask;

	
	private PhotoCropper mPhotoSaver;

	private View mSaveButton, mCancelButton;

	private boolean mIsFromCamera;

	/**
	 * Downsampling factor chosen when decoding; it is written by the loader's background thread,
	 * kept across recreation and passed to the cropper on save.
	 */
	public int mCurImageSampleSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// create image saver
		mPhotoSaver = new PhotoCropper();

		if (savedInstanceState != null) {
			// The keys read here must match those written in onSaveInstanceState.
			mBgUri = savedInstanceState.getParcelable("uri");
			DefaultLogger.d(TAG, "onCreate from savedInstanceState - " + mBgUri);

			// position
			if (savedInstanceState.getBoolean("hasPos", false)) {
				float[] pos = savedInstanceState.getFloatArray("pos");
				DefaultLogger.d(TAG, "onCreate set position ");
				// The saved crop position is applied only if the view already exists at this
				// point; otherwise it is not restored.
				if (mImageView != null) {
					mImageView.setSavedPos(pos);
				}
			} else {
				DefaultLogger.w(TAG, "onCreate savedInstanceState has no position");
			}

			mCurImageSampleSize = savedInstanceState.getInt("sampleSize");
			
			mIsFromCamera = savedInstanceState.getBoolean("fromCamera");

		} else {
			Intent i = getIntent();
			mBgUri = i.getData();
			mIsFromCamera = i.getBooleanExtra(EXTRA_FROM_CAMERA, false);
			DefaultLogger.d(TAG, "onCreate from intent - " + mBgUri);
		}

		// Without a URI there is nothing to crop, so the activity cancels with no error code;
		// later steps assume mBgUri and mBgImage are set.
		if (mBgUri == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			// content URIs are read as streams through the content resolver, and any other scheme
			// is treated as a file path.
			if ("content".equals(mBgUri.getScheme())) {
				mBgImage = new ImageReference(getContentResolver(), mBgUri);
			} else {
				mBgImage = new ImageReference(mBgUri.getPath());
			}
		}
	}

	/**
	 * The subclass must call this once mImageView exists, because loading ends in
	 * onBackgroundLoaded, which uses the view. Both buttons stay disabled until the image has
	 * loaded.
	 */
	protected void initUI(View saveBtn, View cancelBtn) {
		mSaveButton = saveBtn;
		mCancelButton = cancelBtn;

		saveBtn.setEnabled(false);
		cancelBtn.setEnabled(false);

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});

		// Remote URIs are downloaded first and loading starts from onDownloadComplete; local ones
		// load at once.
		if (FileUtils.isRemoteFile(mBgUri)) {
			downloadRemoteImage(mBgUri.toString());
		} else {
			loadBackgroundImage();
		}

	}

	private void downloadRemoteImage(String url) {
		DefaultLogger.i(TAG, "downloadRemoteImage - " + url);
		GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
		File tempFile = config.getTempImageFile(this);
		// Any existing temp file is deleted before the download writes to the same path.
		if (tempFile.exists()) {
			tempFile.delete();
		}
		FileDownloadRequest req = new FileDownloadRequest(url, tempFile, false);
		// This activity is the download listener, so the result arrives in onDownloadComplete.
		mDownloadTask = new FileDownloadTask(this);
		mDownloadTask.execute(req);
	}

	@Override
	public void onDownloadProgress(FileDownloadRequest req, float progress) {
	}

	@Override
	public void onDownloadComplete(FileDownloadRequest req) {
		mDownloadTask = null;
		// A null request, or one without success, counts as a load error and finishes the
		// activity.
		boolean done = req != null && req.success;
		DefaultLogger.d(TAG, "onDownloadComplete - " + done);
		if (!done) {
			onImageLoadError();
		} else {
			try {
				// The downloaded copy replaces the remote reference, so both the loader and the
				// cropper read the local file.
				mBgImage = new ImageReference(req.localFile.getCanonicalPath());
				loadBackgroundImage();
			} catch (IOException e) {
				DefaultLogger.e(TAG, "Could not download remote file");
				onImageLoadError();
			}
		}
	}

	private void loadBackgroundImage() {
		// Only one loader is tracked; onDestroy cancels it, and the completion paths clear it.
		mLoaderTask = new ImageLoaderTask();
		mLoaderTask.execute(mBgImage);
	}

	private ImageLoaderTask mLoaderTask;

	private class ImageLoaderTask extends AsyncTask<ImageReference, Void, Bitmap> {

		/**
		 * Set on the background thread and read in onPostExecute; it stays 0 when no rotation is
		 * found.
		 */
		private int exifImageRotation;

		@Override
		protected Bitmap doInBackground(ImageReference... params) {
			final ImageReference imgRef = params[0];
			Bitmap result = null;
			if (imgRef != null) {
				DefaultLogger.d(TAG, "ImageLoaderTask uri=" + imgRef.type + " / " + imgRef.path
						+ " / " + imgRef.streamUri);
				// Decoding is capped at MAX_UNCROPPED_IMAGE_PIXELS (1,048,576 pixels), and the
				// returned sample size records how far the image was reduced.
				BitmapDecoder.DecodeOptions opts = new BitmapDecoder.DecodeOptions(imgRef,
						MAX_UNCROPPED_IMAGE_PIXELS);
				ImageData data = BitmapDecoder.decodeSampledBitmap(opts);
				result = data.bitmap;

				mCurImageSampleSize = data.sampleSize;
				// Cancellation is checked after the slow decode and again after the rotation
				// lookup, so a cancelled task returns no bitmap.
				if (isCancelled()) {
					result = null;
				} else {
					// type 1: file path, type 3: content stream
					if (imgRef.type == 1) {
						DefaultLogger.d(TAG, "ImageLoaderTask got filename from content uri");
						exifImageRotation = getImageRotation(imgRef.path);
					} else if (imgRef.type == 3) {
						exifImageRotation = getImageRotation(getContentResolver(), imgRef.streamUri);
					}
					DefaultLogger.d(TAG, "ImageLoaderTask - bitmap?-"
							+ (result != null) + " samplesize=" + mCurImageSampleSize +
									 "  rotation=" + exifImageRotation);
					if (isCancelled()) {
						result = null;
					}
				}

			}
			return result;
		}

		/**
		 * Maps the EXIF orientation tag to an angle: 6 gives 90, 3 gives 180 and 8 gives 270. Any
		 * other value, mirrored ones included, or an unreadable file gives 0.
		 */
		private int getImageRotation(String filename) {
			int rotationAngle = 0;
			try {
                ExifInterface exif = new ExifInterface(filename);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                DefaultLogger.i(TAG, "Got orientation : " + orientation);
                if (orientation == 6)
                    rotationAngle = 90;
                else if (orientation == 3)
                    rotationAngle = 180;
                else if (orientation == 8)
                    rotationAngle = 270;
            } catch (IllegalArgumentException|IOException e) {
                DefaultLogger.w(TAG, "Unable to read EXIF data : " + e.toString());
            }
			return rotationAngle;
		}

		/**
		 * Reads the media store orientation column for a content URI. The value is used only when
		 * the query returns exactly one row, and any failure leaves 0.
		 */
		private int getImageRotation(ContentResolver contentResolver, Uri uri) {

			int rotation = 0;
			Cursor cursor = null;
			try {

				cursor = contentResolver.query(uri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
				if (cursor != null && cursor.getCount() == 1) {
					cursor.moveToFirst();
					rotation = cursor.getInt(0);
				} else {
					DefaultLogger.w(TAG, "Unable to get orientation from contentresolver");
				}
			} catch (Exception ex) {
				DefaultLogger.w(TAG, "Unable to get orientation from contentresolver");
			} finally {
				// Closing is guarded so that a failure here, including a cursor left null by a
				// failed query, is only logged.
				try {
					cursor.close();
				} catch (Exception ex2) {
					DefaultLogger.e(TAG, ex2);
				}
			}

			return rotation;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap, from a failed decode or a missing reference, becomes a load error
			// that finishes the activity.
			if (result == null) {
				DefaultLogger.w(TAG,  "ImageLoader onPostExecute result is null");
				onImageLoadError();
			} else {
				onBackgroundLoaded(result, exifImageRotation);
			}
		}
	}

	/**
	 * Takes ownership of the decoded bitmap, which onDestroy recycles unless a finish path clears
	 * the field first. The rotation is handed to the view alongside the unrotated bitmap.
	 */
	protected void onBackgroundLoaded(Bitmap result, int initialRotation) {
		DefaultLogger.i(TAG, "onBackgroundLoaded - rotation=" + initialRotation);
		mLoaderTask = null;
		mBgBitmap = result;
		mImageView.setImage(mBgBitmap, initialRotation);
		mSaveButton.setEnabled(true);
		mCancelButton.setEnabled(true);
	}

	private void onImageLoadError() {
		DefaultLogger.e(TAG, "onImageLoadError x");
		mLoaderTask = null;
		Intent in = new Intent();
		// Error code 1 lets the caller tell a load failure from a plain cancel, which sets no
		// extras.
		in.putExtra(EXTRA_ERRORCODE, 1);
		setResult(Activity.RESULT_CANCELED, in);
		mBgBitmap = null;
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		DefaultLogger.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);

		outState.putParcelable("uri", mBgUri);

		// The hasPos flag lets onCreate tell a missing position from a present one.
		float[] pos = mImageView == null ? null : mImageView.getSavedPos();
		outState.putBoolean("hasPos", pos != null);
		if (pos != null) {
			outState.putFloatArray("pos", pos);
		}
		outState.putInt("sampleSize", mCurImageSampleSize);
		outState.putBoolean("fromCamera", mIsFromCamera);
	}

	@Override
	protected void onStart() {
		super.onStart();
		trackScreen(TrackingInfo.Screen.CROP);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DefaultLogger.d(TAG, "onDestroy");
		super.onDestroy();

		// The bitmap is recycled only when a finish path has not cleared the field, as
		// onPhotoSaved and onImageLoadError do.
		if (mBgBitmap != null) {
			mBgBitmap.recycle();
		}
		if (mImageView != null)
			mImageView.setOnTouchListener(null);

		if (mLoaderTask != null) {
			// The loader is cancelled without interrupting it, so a running decode completes and
			// its result is discarded; the download task may be interrupted.
			mLoaderTask.cancel(false);
			mLoaderTask = null;
		}
		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}
	}

	private void onSave() {
		// Touch is disabled so the view matrix cannot change while cropping; both cropper error
		// and success callbacks re-enable it.
		mImageView.setTouchEnabled(false);

		// The cropper gets the original image reference together with the downsampled bitmap and
		// its sample size, the overlay frame rect and the current view matrix.
		PhotoCropper.ImageCropRequest r = new PhotoCropper.ImageCropRequest(
				mBgImage,
				mBgBitmap, 
				mCurImageSampleSize,
				mImageView.getScene().getFrameOverlayRect(),
				getTargetImageSize(), 
				mImageView.getImageMatrix());
		mPhotoSaver.cropAndSave(BaseCropActivity.this, r,
				BaseCropActivity.this);
	}

	/**
	 * Returns the target size of the output image. By default, this method
	 * retrieves the background image size from the configuration object.
	 * Sub-classes CAN override this method to provide a custom image size.
	 * 
	 * @return a rectangle with the left, top, right, and bottom attribute
	 *         matching the target image size
	 */
	protected Rect getTargetImageSize() {
		// With a configured background of 640 by 480, this returns Rect(0, 0, 640, 480).
		GalsalioConfiguration cfg = GalsalioContext.config();
		int w = cfg.getBackgroundWidth();
		int h = cfg.getBackgroundHeight();
		return new Rect(0, 0, w, h);

	}

	private void onCancel() {
		// No extras are set, unlike onImageLoadError, so the caller sees a plain cancel.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onPhotoSaved(Uri uri) {
		mImageView.setTouchEnabled(true);

		Intent data = new Intent();
		// The caller receives the saved image URI and whether the source came from the camera.
		data.setData(uri);
		data.putExtra(EXTRA_FROM_CAMERA, mIsFromCamera);
		setResult(Activity.RESULT_OK, data);
		// Cleared so onDestroy does not recycle the bitmap.
		mBgBitmap = null;
		finish();
	}

	@Override
	public void onPhotoSaveError(ErrorMessage msg) {
		mImageView.setTouchEnabled(true);
		// The fixed PHOTO_NOT_SAVED message is shown whatever msg holds, and the activity stays
		// open so the user can save again.
		showErrorDialog(ErrorMessage.PHOTO_NOT_SAVED);
	}

	@Override
	public void onBitmapGenerated(Bitmap croppedBitmap) {
	}


}
