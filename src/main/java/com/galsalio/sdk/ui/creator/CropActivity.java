/*
 * Lets the user pan, zoom and rotate a background image inside a crop frame, then crops and saves
 * it and returns the result to the caller. onCreate takes the image URI from saved state or the
 * launching intent, starts loading an optional character overlay, then either downloads a remote
 * image with FileDownloadTask or decodes a local one in ImageLoaderTask. Both paths end in
 * onBackgroundLoaded or onImageLoadError. The save and cancel listeners are attached only once the
 * bitmap is in place. onSave hands the frame and image matrix to PhotoCropper, whose callbacks
 * either finish the activity with the saved URI or show an error and re-enable touch.
 */
package com.galsalio.sdk.ui.creator;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.cache.utils.BitmapDecoder;
import com.galsalio.sdk.cache.utils.ImageData;
import com.galsalio.sdk.cache.utils.ImageReference;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.network.download.FileDownloadListener;
import com.galsalio.sdk.network.download.FileDownloadRequest;
import com.galsalio.sdk.network.download.FileDownloadTask;
import com.galsalio.sdk.photoeditor.PhotoCropper;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.creator.views.CropImageView;
import com.galsalio.sdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.metalev.multitouch.controller.MultiTouchController;

/**
 * CropActivity allows an image to be scaled and rotated with touch gestures. 
 * 
 * A character can also be portrayed over the image to indicate which sides can be cut off.
 * 
 * The image is cropped and saved when the save button is pressed.
 */
public class CropActivity extends BaseActivity implements FileDownloadListener, PhotoCropper.PhotoSaverListener {
    public static final String TAG = "Galsalio.CropActivity";

    private Uri bgUri;
    private Bitmap bgBitmap;
    private CropImageView imageView;
    private ImageButton saveBtn;
    private ImageButton cancelBtn;
    private ImageLoaderTask loaderTask;
    private FileDownloadTask downloadTask;
    /**
     * Written by ImageLoaderTask on its background thread and passed with the decoded bitmap in
     * the crop request. It is kept in the saved state so a recreated activity still has it.
     */
    public int curImageSampleSize;
    private boolean isFromCamera;
    private PhotoCropper photoSaver;
    private ImageReference bgImage;
    private LinearLayout mToolTip;
    private TextView mToolTipTitle;
    /**
     * Guards onUserInteraction so the hide animation runs once, on the first interaction only.
     */
    private boolean isToolTipHidden=false;


    private String characterUrl;

    /**
     * 256*1024 = 262,144 pixels, the limit given to BitmapDecoder when decoding the uncropped
     * image (for example about 512x512).
     */
    public static final int MAX_UNCROPPED_IMAGE_PIXELS = 256*1024;

    public static final String EXTRA_ERRORCODE = "com.galsalio.sdk.EXTRA_ERRORCODE";
    public static final String EXTRA_FROM_CAMERA = "com.galsalio.sdk.EXTRA_FROM_CAMERA";
    public static final String EXTRA_CHARACTER_URL = "com.galsalio.sdk.EXTRA_CHARACTER_URL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_crop);

        photoSaver = new PhotoCropper();

        imageView = (CropImageView)findViewById(R.id.crop_image_view);
        imageView.getScene().setColors(
        		getResources().getColor(R.color.crop_overlay_mask), 
        		getResources().getColor(R.color.crop_overlay_frame), 
        		getResources().getColor(R.color.crop_overlay_corner));

        // On recreation every value comes from the bundle keys written in onSaveInstanceState, so
        // the two methods must use the same keys.
        if (savedInstanceState != null) {
            bgUri = savedInstanceState.getParcelable("uri");
            characterUrl = savedInstanceState.getString(EXTRA_CHARACTER_URL);
            Log.d(TAG, "onCreate from savedInstanceState - " + bgUri);
            // restore the saved image position
            if (savedInstanceState.getBoolean("hasPos", false)) {
                float panX = savedInstanceState.getFloat("panX");
                float panY = savedInstanceState.getFloat("panY");
                float zoom = savedInstanceState.getFloat("zoom");
                float rotate = savedInstanceState.getFloat("rotation");
                Log.d(TAG, "onCreate set position " + panX + "," + panY + "," + zoom + "," + rotate);
                // The saved pan, zoom and rotation are applied to the view before the bitmap has
                // been reloaded.
                imageView.setImagePos(panX, panY, zoom, rotate);
            } else {
                Log.w(TAG, "onCreate savedInstanceState has no position");
            }

            curImageSampleSize = savedInstanceState.getInt("sampleSize");
            isFromCamera = savedInstanceState.getBoolean("fromCamera");
        } else {
            Intent intent = getIntent();
            bgUri = intent.getData();
            isFromCamera = intent.getBooleanExtra(EXTRA_FROM_CAMERA, false);
            characterUrl = intent.getStringExtra(EXTRA_CHARACTER_URL);
            Log.d(TAG, "onCreate from intent - " + bgUri);
        }

        // finish() does not stop onCreate, so the else branch is what keeps the setup below from
        // running with a null URI.
        if (bgUri == null) {
            // if no input image, then exit
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            // A content URI is opened through the ContentResolver. Any other scheme, remote ones
            // included, is wrapped as a path; for remote images onDownloadComplete later replaces
            // this reference with the downloaded file.
            if ("content".equals(bgUri.getScheme()))
                bgImage = new ImageReference(getContentResolver(), bgUri);
            else
                bgImage = new ImageReference(bgUri.getPath());

            mToolTip = (LinearLayout) findViewById(R.id.tool_tip);
            mToolTipTitle = (TextView) findViewById(R.id.tool_tip_title);
            showTip();

            saveBtn = (ImageButton)findViewById(R.id.save);
            cancelBtn = (ImageButton)findViewById(R.id.reset);

            // The overlay loads on its own and may arrive before or after the background image.
            loadCharacterImage();

            if (FileUtils.isRemoteFile(bgUri)) {
                downloadRemoteImage(bgUri.toString());
            }
            else {
                loadBackgroundImage();
            }
        }
    }

    private void loadCharacterImage() {
        Log.d(TAG, "loading character : " + characterUrl);
        if (characterUrl != null) {
            GalsalioCacheManager.loadImage(characterUrl, new GalsalioCacheManager.EasyImageListener() {
                @Override
                public void onImageLoaded(String url, Bitmap bitmap) {
                    onCharacterLoaded(bitmap);
                }
            });
        }
    }

    protected void onCharacterLoaded(Bitmap bitmap) {
        imageView.getScene().setCharacter(bitmap);
    }

    /**
     * Fetch image if URI is remote file.
     * @param url address of the remote image
     */
    private void downloadRemoteImage(String url) {
        Log.i(TAG, "downloadRemoteImage - " + url);
        // Any file left at the shared temp path by an earlier download is deleted before the new
        // request writes there.
        File out = GalsalioContext.getInstance().getConfiguration().getTempImageFile(this);
        if (out.exists()) out.delete();  // clean out old file
        FileDownloadRequest req = new FileDownloadRequest(url, out, false);
        FileDownloadTask t = new FileDownloadTask(this);
        // The reference is kept so onDestroy can cancel a download that is still running.
        downloadTask = t;
        t.execute(req);
    }


    /* FileDownloadListener */
    @Override
    public void onDownloadProgress(FileDownloadRequest request,
    		float percentComplete) {
    }

    @Override
    public void onDownloadComplete(FileDownloadRequest request) {
        // Cleared first so that onDestroy will not try to cancel a task that has already finished.
        downloadTask = null;
        // A null request and a request whose success flag is false both count as failure.
        boolean success = request != null && request.success;
        Log.d(TAG, "onDownloadComplete - " + success);
        if (!success) {
            onImageLoadError();
        }
        else {
        	try {
				// getCanonicalPath can throw IOException. That case falls through to the log and
				// error path below; the return skips that path on success.
				bgImage = new ImageReference(request.localFile.getCanonicalPath());
				loadBackgroundImage();
				return;
        	} catch (IOException e) {
			}
			Log.e(TAG, "Could not download remote file");
			onImageLoadError();
        }
    }

    /**
     * Start a task to read the image contents from file and decode it into a bitmap
     */
    private void loadBackgroundImage() {
        // A new task is created on each call because an AsyncTask instance can only be executed
        // once.
        loaderTask = new ImageLoaderTask();
        loaderTask.execute(bgImage);
    }

    /**
     * Sets loaded image to views. Called from ImageLoaderTask.onPostExecute
     * @param image loaded bitmap
     */
    protected void onBackgroundLoaded(Bitmap image, int exifImageRotation) {
        Log.i(TAG, "onBackgroundLoaded - rotation=" + exifImageRotation);
        loaderTask = null;
        bgBitmap = image;
        // The rotation in degrees comes from the EXIF tag or from the MediaStore orientation
        // column, and is 0 when neither could be read.
        imageView.setImage(bgBitmap, exifImageRotation);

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
    }

    private void onImageLoadError() {
        Log.e(TAG, "onImageLoadError x");
        loaderTask = null;
        Intent intent = new Intent();
        // Error code 1 lets the caller tell a load failure apart from a plain cancel, which sets
        // no extras.
        intent.putExtra(EXTRA_ERRORCODE, 1);
        setResult(RESULT_CANCELED, intent);
        bgBitmap = null;
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("uri",     bgUri);
        // hasPos records whether the four position floats were written, and onCreate checks it
        // before reading them.
        MultiTouchController.PositionAndScale pos = imageView == null ? null : imageView.getImagePos();
        savedInstanceState.putBoolean("hasPos",    (pos != null));
        if (pos != null) {
	        savedInstanceState.putFloat("panX",     pos.getXOff());
	        savedInstanceState.putFloat("panY",     pos.getYOff());
	        savedInstanceState.putFloat("zoom",     pos.getScale());
	        savedInstanceState.putFloat("rotation", pos.getAngle());
        }
        savedInstanceState.putInt("sampleSize", curImageSampleSize);
        savedInstanceState.putBoolean("fromCamera", isFromCamera);
        savedInstanceState.putString(EXTRA_CHARACTER_URL, characterUrl);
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
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // onPhotoSaved and onImageLoadError set bgBitmap to null first, so it is recycled here
        // only when the activity is destroyed some other way.
        if (bgBitmap != null)
            bgBitmap.recycle();
        if (imageView != null)
            imageView.setOnTouchListener(null);
        if (downloadTask != null) {
            // The download is cancelled with interruption; the loader is not interrupted but
            // checks isCancelled itself. A cancelled AsyncTask does not call onPostExecute.
            downloadTask.cancel(true);
            downloadTask = null;
        }
        if (loaderTask != null) {
            loaderTask.cancel(false);
            loaderTask = null;
        }
    }


    private void onSave() {
        // Touch stays off while saving so the matrix sent below cannot change. Both onPhotoSaved
        // and onPhotoSaveError turn it back on.
        imageView.setTouchEnabled(false);
        // The request carries the source reference, the decoded bitmap, its sample size, the crop
        // frame and the view's current image matrix.
        PhotoCropper.ImageCropRequest cropRequest = new PhotoCropper.ImageCropRequest(
                bgImage,
                bgBitmap,
                curImageSampleSize,
                imageView.getFrame(),
                imageView.getImageMatrix()
                );
        photoSaver.cropAndSave(this, cropRequest, this);
    }


    private void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Async task to load and decode a background image.
     */
    private class ImageLoaderTask extends AsyncTask<ImageReference, Void, Bitmap> {
        /**
         * Set in doInBackground and read in onPostExecute on the main thread. It stays 0 when no
         * rotation source applies.
         */
        private int exifImageRotation;

		/**
         * Reads and decodes image from file or resource in background.
         */
        @Override
        protected Bitmap doInBackground(ImageReference... params) {
            ImageReference image = params[0];

            Log.d(TAG, "ImageLoaderTask uri=" + image.type + " / " + image.path + " / " + image.streamUri);

            BitmapDecoder.DecodeOptions options = new BitmapDecoder.DecodeOptions(image, MAX_UNCROPPED_IMAGE_PIXELS);
            ImageData imageData = BitmapDecoder.decodeSampledBitmap(options);
            Bitmap bitmap = imageData.bitmap;
            // Written to the outer activity's field from the background thread, before the cancel
            // check.
            curImageSampleSize = imageData.sampleSize;
            if (isCancelled()){
                return null;
            }

            // get rotation
            if (image.type == 1) {
                Log.d(TAG, "ImageLoaderTask got filename from content uri");
                exifImageRotation = getImageRotation(image.path);
            } else if (image.type == 3) {
                exifImageRotation = getImageRotation(getContentResolver(), image.streamUri);
            }

            Log.d(TAG, "ImageLoaderTask - bitmap?-" + (bitmap != null) +
                    " samplesize=" + curImageSampleSize + "  rotation=" + exifImageRotation);
            
            // Checked a second time because the rotation lookup may have taken a while. A null
            // result is treated as a load error in onPostExecute.
            if (this.isCancelled()){
                bitmap = null;
            }
            return bitmap;
        }

        /**
         * Reads EXIF orientation tag from a filename and returns rotation in degrees
         * @param filename path of the image file
         * @return rotation in degrees, 0 if unknown
         */
        private int getImageRotation(String filename) {
        	try {
	            ExifInterface exif = new ExifInterface(filename);
	            // A missing tag defaults to 0. Any value other than the three rotate constants,
	            // mirrored orientations included, returns 0.
	            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	            Log.i(TAG, "Got orientation : " + orient);
	
	            if (orient == ExifInterface.ORIENTATION_ROTATE_90) {
	                return 90;
	            } else if (orient == ExifInterface.ORIENTATION_ROTATE_270) {
	                return 270;
	            } else if (orient == ExifInterface.ORIENTATION_ROTATE_180) {
	                return 180;
	            }
        	} catch (IllegalArgumentException e) {
        		Log.w(TAG, "Unable to read EXIF data : " + e.toString());
        	} catch (IOException e) {
    			Log.w(TAG, "Unable to read EXIF data : " + e.toString());
			}
            return 0;
        }

        /**
         * Reads the MediaStore orientation column and accepts it only when the query returns
         * exactly one row. A null cursor or any other exception is caught and leaves the rotation
         * at 0, and the cursor is closed afterwards whenever one was returned.
         */
        private int getImageRotation(ContentResolver resolver, Uri imageUri) {
            int rotation =0;
            Cursor cursor=null;
            try {
                cursor = resolver.query(imageUri, new String[]{
                        MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null );

                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    rotation = cursor.getInt( 0 );
                } else {
                    Log.w(TAG, "Unable to get orientation from contentresolver");
                }

            } catch (Exception e) {
                Log.w(TAG, "Unable to get orientation from contentresolver");
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
            return rotation;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, whether from a failed decode or from cancellation, ends the activity
            // through onImageLoadError.
            if (bitmap == null) {
                Log.w(TAG, "ImageLoader onPostExecute result is null");
                onImageLoadError();
            } else {
                onBackgroundLoaded(bitmap, exifImageRotation);
            }
        }

    }


    @Override
    public void onBitmapGenerated(Bitmap croppedBgBitmap) {
    }


    @Override
    public void onPhotoSaved(Uri croppedBgImageUri) {
        imageView.setTouchEnabled(true);

        Intent intent = new Intent();
        intent.setData(croppedBgImageUri);
        // The from-camera flag received at start is passed back unchanged next to the cropped
        // image URI.
        intent.putExtra(EXTRA_FROM_CAMERA, isFromCamera);
        setResult(RESULT_OK, intent);

        bgBitmap = null;
        finish();
    }


    @Override
    public void onPhotoSaveError(ErrorMessage errorMessage) {
        imageView.setTouchEnabled(true);
        // The generic PHOTO_NOT_SAVED message is shown whatever errorMessage holds, and the
        // activity stays open so the user can try again.
        showErrorDialog(ErrorMessage.PHOTO_NOT_SAVED);
    }
    
	@Override
	public void onUserInteraction() {
    	// Any touch or key interaction with the activity starts hiding the tip, once.
    	if(!isToolTipHidden)
    		hideTip();
	}
	
    private void showTip() {
		// Scale and alpha go 0 → 0.7 → 1 over 500 ms; hideTip runs the reverse, with alpha passing
		// through 0.25 instead.
		AnimatorSet as = new AnimatorSet();
		AnimatorSet.Builder builder = as.play(ObjectAnimator.ofFloat(mToolTip,
				"scaleX", 0f, 0.7f, 1f));
		builder.with(ObjectAnimator.ofFloat(mToolTip, "scaleY", 0f, 0.7f, 1f));
		builder.with(ObjectAnimator.ofFloat(mToolTip, "alpha", 0f, 0.7f, 1f));
		builder.with(ObjectAnimator.ofFloat(mToolTipTitle, "alpha", 0f, 0.7f,
				1f));
		as.setDuration(500).start();
	}
	
	private void hideTip() {
		isToolTipHidden = true;
		AnimatorSet as = new AnimatorSet();
		AnimatorSet.Builder builder = as.play(ObjectAnimator.ofFloat(mToolTip,
				"scaleX", 1f, 0.5f, 0f));
		builder.with(ObjectAnimator.ofFloat(mToolTip, "scaleY", 1f, 0.5f, 0f));
		builder.with(ObjectAnimator.ofFloat(mToolTip, "alpha", 1f, 0.25f, 0f));
		builder.with(ObjectAnimator.ofFloat(mToolTipTitle, "alpha", 1f, 0.25f,
				0f));
		as.setDuration(500).start();
	}
}
