/*
 * Lets the user capture a still JPEG or record an MP4 with audio through the legacy Camera API,
 * previewing into a TextureView under a crop overlay and handing the result back to the caller
 * with setResult. Intent extras chosen in onCreate set the mode and the maximum duration, and the
 * camera is opened by setupCamera, either from onResume or once the surface texture becomes
 * available. A photo goes from capturePicture through takeSnap and the picture callback to
 * saveJpegData, which rotates the image, writes it and returns an "image" result. A video goes
 * from startRecording to stopRecording, which stops the recorder on a worker thread.
 * onRecordingStopped then extracts audio with ffmpeg, and quaternionJson returns a "video" result
 * with the orientation keyframes. mMediaRecorder, mIsStopping and mCamera are shared by the UI
 * callbacks, onPause and that worker thread.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.creator.defaultCreator.views.BGCropSceneDrawer;
import com.galsalio.sdk.ui.creator.defaultCreator.views.CropImageView;
import com.galsalio.sdk.ui.orientation.orientationProvider.ImprovedOrientationSensor2Provider;
import com.galsalio.sdk.ui.orientation.orientationProvider.OrientationProvider;
import com.galsalio.sdk.ui.orientation.representation.Quaternion;
import com.galsalio.sdk.utils.BitmapTools;
import com.galsalio.sdk.utils.FFMPEGUtils;
import com.galsalio.sdk.utils.FFMPEGWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to record video background.
 */
@SuppressWarnings("ResourceType")
public class Camera1VideoRecorder extends BaseActivity {
	/**
	 * Internal flash states that setUpFlash cycles through and that setupCamera maps to
	 * Camera.Parameters flash modes.
	 */
	private static final int FLASH_ON = 0;
	private static final int FLASH_OFF = 1;
	private static final int FLASH_AUTO = 2;

	/**
	 * Flag which tells whether recording is running.
	 */
	private boolean isRecording = false;

	/**
	 * Set from a stop handed to the worker thread until the next recording starts.
	 */
	private boolean mIsStopping = false;

	private static final String TAG = "Camera1VideoRecorder";
	/**
	 * Set by createVideoFileName; the audio path shares the video's prefix and is the output that
	 * ffmpeg writes.
	 */
	private String mVideoFileName;
	private String mAudioFileName;
	private File mVideoFolder;
	private File mImageFolder;
	private String mImageFileName;
	/**
	 * Boolean intent extra; when true the crop view switches to avatar mode and the bundled mask
	 * bitmap is drawn over the preview.
	 */
	public static final String EXTRA_AVATAR_MODE = "com.galsalio.sdk.EXTRA_AVATAR_MODE";

	/**
	 * The two values the "camera_mode" intent extra may hold, passed as the strings "0" and "1".
	 */
	private static final int VIDEO_MODE = 1;
	private static final int CAMERA_MODE = 0;

	/**
	 * The counter triggers a tick every second to update the timer.
	 */
	private CountDownTimer mCountDownTimer;
	/**
	 * Shows how much time is left from max duration.
	 */
	private TextView mCountDownText;

	/**
	 * View indicating spinner during file creation.
	 */
	private View mCreationProgressView;

	/**
	 * Tracking rate passed to the orientation provider.
	 */
	int trackingRate = 20;

	/**
	 * The maximum duration of the video.
	 */
	int maxDuration = 30;
	/**
	 * The same drawer is installed in mCropView through initScene, so setting the character here
	 * changes what the crop view paints.
	 */
	private BGCropSceneDrawer sceneDrawer;

	/**
	 * File for mVideoFileName; the stop worker deletes it when recorder.stop throws a
	 * RuntimeException other than IllegalStateException.
	 */
	private File mVideoFile;

	/**
	 * Responsible for defining the crop area.
	 */
	private CropImageView mCropView;

	/**
	 * Set if the video activity is run in avatar mode.
	 */
	boolean mIsAvatarMode;

	/**
	 * Orientation provider.
	 */
	private OrientationProvider mCurrentOrientationProvider;

	/**
	 * Non-null only from setupMediaRecorder until stopRecording or releaseMediaRecorder takes it;
	 * both null the field before using their copy, so only one path ever releases a given
	 * instance.
	 */
	private MediaRecorder mMediaRecorder;

	/* Resource from the layout file */
	private TextureView mTextureView;
	private ImageButton mUseCamera;
	private ImageButton mSwitchCamera;
	private ImageButton mCameraMode;
	private ImageButton mChangeFlash;

	/**
	 * Used to check which camera is currently used. 0: front camera 1: back
	 * camera
	 */
	private int mCameraInUse = -1;

	/**
	 * Used to check which flash is currently used. 0: flash ON 1: flash OFF 2:
	 * flash AUTO
	 */
	private int mFlashMode = FLASH_OFF;

	/**
	 * Used to check which mode is currently used. 0: Camera 1: Video recorder
	 */
	private int mCameraCurrentMode = CAMERA_MODE;

	/**
	 * Opened in setupCamera and released and nulled by releaseCamera from onPause; it is unlocked
	 * while the recorder owns it and relocked in releaseMediaRecorder.
	 */
	private Camera mCamera;

	/**
	 * From the "Char_Url" extra; when present, the image is fetched through the cache manager and
	 * drawn by sceneDrawer.
	 */
	private String characterURI;
	/**
	 * Filled by quaternionJson with the camera track fields and returned as the "json" extra.
	 */
	JSONObject jsonOutput;
	/**
	 * Elapsed recording time in milliseconds, measured at countdown ticks, so it moves in roughly
	 * one-second steps; it is returned as "audioDuration" and written into the JSON.
	 */
	long mDuration;

	/**
	 * Callback called when surface texture is created.
	 */
	private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			// Reached when onResume found no texture yet; if the camera cannot be set up, the
			// activity closes without a result.
			if (!setupCamera(width, height)) {
				finish();
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
			// Returning true lets the TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		}
	};

	/**
	 * Hardware id resolved from mCameraInUse in setupCamera; adjustRotation does nothing while it
	 * is still -1.
	 */
	private int mCameraId = -1;

	/**
	 * Callback called when picture is taken from the camera.
	 */
	private Camera.PictureCallback mJpegPicktureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] bytes, Camera camera) {
			if(bytes!=null)
				saveJpegData(bytes);
		}
	};

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera1_video_recorder);
		mTextureView = (TextureView) findViewById(R.id.textureView);
		mUseCamera = (ImageButton) findViewById(R.id.use_camera);

		mIsAvatarMode = getIntent().getBooleanExtra(EXTRA_AVATAR_MODE, false);
		characterURI = getIntent().getStringExtra("Char_Url");
		// parseInt throws if the extra is missing or not numeric, so callers must pass "0" for
		// photo or "1" for video as a string.
		mCameraCurrentMode = Integer.parseInt(getIntent().getStringExtra("camera_mode"));
		// The extra is milliseconds as a string, turned into whole seconds rounding up: "12500"
		// gives 13. This value later sets the orientation array, the countdown and the recorder
		// limit.
		maxDuration = (int) Math.ceil( Float.valueOf( getIntent().getStringExtra("duration") ) /1000.0f );
	 
		SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mCurrentOrientationProvider = new ImprovedOrientationSensor2Provider(mSensorManager);
		// The provider's sample array is sized from maxDuration and trackingRate before onResume
		// starts it.
		mCurrentOrientationProvider.initArray(maxDuration, trackingRate);
		mCurrentOrientationProvider.setOrientation( 2 );

		jsonOutput = new JSONObject();

		mCropView = (CropImageView) findViewById(R.id.crop_view);
		mCropView.setNeed_pos(false);
		sceneDrawer = new BGCropSceneDrawer(getApplicationContext());
		sceneDrawer.setColors(getResources().getColor(R.color.crop_overlay_mask),
						getResources().getColor(R.color.crop_overlay_frame),
						getResources().getColor(R.color.crop_overlay_corner));
		mCropView.initScene(sceneDrawer);

		// mCameraInUse is handed to CameraHelper.getCameraId in setupCamera to pick the hardware
		// camera.
		if (CameraHelper.hasBackFacingCamera()) {
			mCameraInUse = 1; // Back camera by default
		} else if (CameraHelper.hasFrontFacingCamera()) {
			mCameraInUse = 0;
		}

		// finish only schedules closing, so the rest of onCreate still runs and wires up the
		// views.
		if (mCameraInUse == -1) {
			finish(); // Can't do anything without camera
		}
		/* rotate crop view for landscape */
		if (mCameraCurrentMode == VIDEO_MODE) {
			// In video mode on a portrait screen, the crop overlay is turned 90 degrees.
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				mCropView.setRotation(90);
			}
		}

		if (mIsAvatarMode) {
			mCropView.setAvatarMode(mIsAvatarMode);
			loadAvatar();
		}
		// The image arrives later in the listener, and postInvalidate redraws the crop view from
		// any thread.
		if (characterURI != null) {
			GalsalioCacheManager.loadImage(characterURI, new GalsalioCacheManager.EasyImageListener() {
				@Override
				public void onImageLoaded(String url, Bitmap image) {
					sceneDrawer.setCharacter(image);
					mCropView.postInvalidate();
				}
			});
		}

		mSwitchCamera = (ImageButton) findViewById(R.id.switch_camera);
		mCameraMode = (ImageButton) findViewById(R.id.camera_mode);
		mChangeFlash = (ImageButton) findViewById(R.id.change_flash);

		isRecording = false;
		createVideoFolder();
		createImageFolder();

		mUseCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until the action settles; startRecording, onRecordingStopped,
				// saveJpegData or the failure paths enable it again. While recording, the tap goes
				// to stopRecording, and the button stays disabled until onRecordingStopped.
				mUseCamera.setEnabled(false);
				if (mCameraCurrentMode == VIDEO_MODE) {
					if (isRecording) {
						stopRecording();
					} else if (!startRecording()) {
						finish();
					}
				} else {
					capturePicture();
				}
			}
		});

		mSwitchCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});

		mChangeFlash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setUpFlash();
			}
		});

		mCameraMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCameraVideoMode();
			}
		});

		/* Countdown and loading spinner for mediarecorder saving */
		mCountDownText = (TextView) findViewById(R.id.countDownTimer);

		// The timer spans maxDuration plus two seconds. With maxDuration 30, the first tick has
		// about 31990 ms left and shows "30 / 30s". A later tick with 21990 ms left sets mDuration
		// to 32000 - 21990 = 10010.
		mCountDownTimer = new CountDownTimer((maxDuration + 2) * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				System.out.println("TICK");
				mCountDownText.setText(((int) (millisUntilFinished / 1000) - 1) + " / " + maxDuration + "s");
				mDuration = (maxDuration + 2) * 1000 - millisUntilFinished;
			}

			public void onFinish() {
			}
		};
		mCreationProgressView = findViewById(R.id.progressLyt);
		// Applies the mode from the intent to the button icons and visibility.
		setCameraVideoMode();
	}

	/**
	 * Save picture taken.
	 * 
	 * @param bytes
	 *            Bytes taken.
	 */
	private void saveJpegData(byte[] bytes) {
		// The spinner stays up while the bitmap is decoded, rotated and written.
		mCreationProgressView.setVisibility(View.VISIBLE);
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(mCameraId, info);
		// Corrects for the display rotation. A back camera with sensor orientation 90 at
		// ROTATION_0 gives (90 - 0 + 360) % 360 = 90. A front camera at 270 with ROTATION_90 gives
		// (270 + 90) % 360 = 0.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		Bitmap bmp = BitmapTools.toBitmap(bytes);
		// If rotating runs out of memory, the unrotated bitmap is still written.
		try {
			bmp = BitmapTools.rotate(bmp, result);
		}
		catch (OutOfMemoryError e) {
			DefaultLogger.e(TAG,"OutOfMemoryError when rotating bitmap",e);
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(mImageFileName);
			// A false return from compress is turned into an IOException, so it takes the same
			// failure path as a failed open.
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
				throw new IOException("JPEG not written");
			}
		}
		catch (IOException e) {
			// On failure no result is set, so the caller sees the activity finish as cancelled.
			e.printStackTrace();
			mUseCamera.setEnabled(true);
			finish();
			return;
		}
		finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		mUseCamera.setEnabled(true);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("type", "image");
		returnIntent.putExtra("imageURI", mImageFileName);
		setResult(RESULT_OK,returnIntent);
		// The activity finishes with the image path unless the file could not be written.
		finish();
	}

	/**
	 * Set up flash on button pressed.
	 */
	private void setUpFlash() {
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		// Cycles OFF to AUTO to ON to OFF when auto is supported, otherwise OFF to ON to OFF;
		// nothing changes when the camera reports no flash modes.
		if (modes != null) {
			switch (mFlashMode) {
				case FLASH_ON:
					mChangeFlash.setImageResource(R.mipmap.flash_off);
					mFlashMode = FLASH_OFF;
					break;
				case FLASH_OFF:
					if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
						mChangeFlash.setImageResource(R.mipmap.flash_auto);
						mFlashMode = FLASH_AUTO;
					}
					else {

						mChangeFlash.setImageResource(R.mipmap.flash_on);
						mFlashMode = FLASH_ON;
					}
					break;
				case FLASH_AUTO:
					mChangeFlash.setImageResource(R.mipmap.flash_on);
					mFlashMode = FLASH_ON;
					break;
			}
			// Calling the lifecycle methods directly releases any recorder and the camera, then
			// reopens the camera so setupCamera applies the new flash mode.
			onPause();
			onResume();
		}
	}

	/**
	 * Rotate bitmap.
	 * 
	 * @param source
	 *            bitmap to rotate.
	 * @param angle
	 *            rotation angle in degrees.
	 * @return rotated bitmap.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {
		// The rotation is about the origin, and createBitmap fits the output to the rotated
		// bounds: 640x480 at 90 degrees gives a 480x640 bitmap, filtered because the last argument
		// is true.
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap retVal = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

		return retVal;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After a pause the texture still exists, so the camera reopens at once; on the first
		// resume, opening waits for the listener.
		if (mTextureView.isAvailable()) {
			if (!setupCamera(mTextureView.getWidth(), mTextureView.getHeight())) {
				finish();
			}
		} else {
			mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
		}
		// Started on every resume; releaseMediaRecorder(recorder) stops it again, including from
		// onPause.
		if (mCurrentOrientationProvider != null) {
			mCurrentOrientationProvider.start();
		}
	}

	/**
	 * Sets the camera capture button to show either video or photo.
	 * 
	 */
	private void setCameraVideoMode() {
		// Both modes hide the mode toggle; video mode also hides the camera switch and flash
		// buttons.
		switch (mCameraCurrentMode) {
			case CAMERA_MODE:
				mCameraMode.setImageResource(R.mipmap.video_mode);
				mCameraMode.setVisibility(View.INVISIBLE);
				mUseCamera.setImageResource(R.mipmap.camera_mode);
				break;
			case VIDEO_MODE:
				mCameraMode.setImageResource(R.mipmap.camera_mode);
				mCameraMode.setVisibility(View.INVISIBLE);
				mSwitchCamera.setVisibility(View.INVISIBLE);
				mChangeFlash.setVisibility(View.INVISIBLE);
				mUseCamera.setImageResource(R.mipmap.video_mode);
				break;
		}

		// Devices without a flash never show the flash button, whatever the mode.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			mChangeFlash.setVisibility(View.GONE);
		}
	}

	/**
	 * Create video filename to store recording.
	 * 
	 * @return created file.
	 * @throws IOException
	 *             Possible io exception during creation.
	 */
	private File createVideoFileName() throws IOException {
		// createTempFile inserts random digits between prefix and suffix and creates the empty
		// file, so two recordings in the same second still get distinct names.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String prepend = "VIDEO_" + timeStamp + "_";
		File videoFile = File.createTempFile(prepend, ".mp4", mVideoFolder);
		mVideoFileName = videoFile.getAbsolutePath();
		
		mVideoFile = new File(mVideoFileName);	
		
		// The audio path lacks the random part, e.g. "VIDEO_<timestamp>_.ogg" in the same folder,
		// so it depends only on the second the recording started.
		mAudioFileName = mVideoFolder + "/" + prepend + ".ogg";
		return videoFile;
	}

	/**
	 * Create folder for video recording if it doesn't already exist.
	 */
	private void createVideoFolder() {
		// Uses the public Movies directory; the result of mkdirs is not checked here.
		File movieFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		mVideoFolder = new File(movieFile, "GalsalioVideoBackground");
		if (!mVideoFolder.exists()) {
			mVideoFolder.mkdirs();
		}
	}

	/**
	 * Create file for the taken picture to be stored in.
	 * 
	 * @throws IOException
	 *             Possible io exception during creation.
	 */
	private void createImageFileName() throws IOException {
		// Same naming scheme as videos, under the public Pictures directory.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String prepend = "PICTURE" + timeStamp + "_";
		File imageFile = File.createTempFile(prepend, ".jpg", mImageFolder);
		mImageFileName = imageFile.getAbsolutePath();
	}

	/**
	 * Create folder for image taking if it doesn't already exist.
	 */
	private void createImageFolder() {
		File imageFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		mImageFolder = new File(imageFile, "GalsalioVideoBackground");
		if (!mImageFolder.exists()) {
			mImageFolder.mkdirs();
		}
	}

	/**
	 * Capture picture from camera.
	 */
	private void capturePicture() {
		mCreationProgressView.setVisibility(View.VISIBLE);
		// Posting runs takeSnap on the UI thread after this click handler returns.
		mChangeFlash.post(new Runnable() {
			@Override
			public void run() {
				if (!takeSnap()) {
					mUseCamera.setEnabled(true);
					finish();
				}
			}
		});
		
	}

	/**
	 * Take picture from camera.
	 * 
	 * @return Operation successful.
	 */
	private boolean takeSnap() {
		boolean ok = false;
		try {
			// The file name must exist before takePicture, because the JPEG callback writes to
			// mImageFileName.
			createImageFileName();
			adjustRotation();
			if (mCamera == null) {
				DefaultLogger.e(TAG, "Camera is null");
			} else {
				// Success here only means a picture was requested; the data arrives later in
				// mJpegPicktureCallback.
				mCamera.takePicture(null, null, mJpegPicktureCallback);
				ok = true;
			}
		} catch (Exception e) {
			DefaultLogger.e(TAG, "Exception while capturing picture", e);
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Setup media recorder.
	 * 
	 * @return Operation successful.
	 */
	private boolean setupMediaRecorder() {
		boolean ok = false;
		mMediaRecorder = new MediaRecorder();
		// Both recorder errors and the max-duration event go to stopRecording; a stop already in
		// progress makes those calls finish nothing.
		mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mediaRecorder, int what, int extra) {
				DefaultLogger.i(TAG, "Recording error");
				stopRecording();
			}
		});
		mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
				DefaultLogger.i(TAG, "Recording event");
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					DefaultLogger.i(TAG, "Max duration reached");
					stopRecording();
				}
			}
		});
		
		// The SDK's configured background size is the target that chooseOptimalSize matches
		// against the camera's sizes.
		GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
		int width = config.getBackgroundWidth();
		int height = config.getBackgroundHeight();

		int videoWidth = width;
		int videoHeight = height;
		// Each early return releases the new recorder, leaving mMediaRecorder null and relocking
		// the camera if one is open.
		if (mCamera == null) {
			DefaultLogger.e(TAG, "Camera is null");
			releaseMediaRecorder();
			return ok;
		}

		Camera.Parameters parameters;
		try {
			parameters = mCamera.getParameters();
		}
		catch (RuntimeException e) {
			DefaultLogger.e(TAG, "Camera getParameters failed",e);
			releaseMediaRecorder();
			return ok;
		}

		// A null list means the camera does not report separate video sizes, so preview sizes
		// stand in.
		List<Camera.Size> mSupportedVideoSizes = parameters.getSupportedVideoSizes();
		if (mSupportedVideoSizes == null) {
			mSupportedVideoSizes = parameters.getSupportedPreviewSizes();
		}
		Camera.Size videoSize = CameraHelper.chooseOptimalSize(mSupportedVideoSizes, videoWidth, videoHeight);
		try {
			// The camera must be unlocked before MediaRecorder.setCamera can use it;
			// releaseMediaRecorder locks it again.
			mCamera.unlock();
		}
		catch (RuntimeException e) {
			DefaultLogger.e(TAG,"Unable to unlock camera");
			releaseMediaRecorder();
			return ok;
		}
		mMediaRecorder.setCamera(mCamera);

		try {
			// MediaRecorder requires this order: sources, output format, encoders, then size, file
			// and limits, then prepare; reordering throws IllegalStateException.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mMediaRecorder.setVideoSize(videoSize.width, videoSize.height);
			mMediaRecorder.setOutputFile(mVideoFileName);
			mMediaRecorder.setVideoEncodingBitRate(1000000);
			// mTotalRotation is whatever the last adjustRotation computed, normally during
			// setupCamera.
			mMediaRecorder.setOrientationHint(mTotalRotation);
			// Seconds to milliseconds; reaching it fires MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
			// in the info listener.
			mMediaRecorder.setMaxDuration(maxDuration * 1000);
			mMediaRecorder.prepare();
			ok = true;
		} catch (IllegalStateException e) {
			DefaultLogger.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
		} catch (IOException e) {
			DefaultLogger.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
		}

		return ok;
	}

	/**
	 * Start preview for camera.
	 * 
	 * @return Operation successful.
	 */
	private boolean startPreview() {
		boolean ok;
		try {
			// A RuntimeException from the camera is reported as false, and setupCamera returns
			// that result.
			mCamera.startPreview();
			ok = true;
		}
		catch (RuntimeException e) {
			DefaultLogger.e(TAG,"Failed to start preview");
			ok = false;
		}
		return ok;
	}

	/**
	 * Start recording process.
	 * 
	 * @return Operation successful.
	 */
	private boolean startRecording() {
		boolean ok = false;
		try {
			// mVideoFileName must be set before setupMediaRecorder passes it to setOutputFile.
			createVideoFileName();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (setupMediaRecorder() && mMediaRecorder != null) {
			try {
				mMediaRecorder.start();
			}
			catch (RuntimeException e) {
				DefaultLogger.e(TAG,"Mediarecorder start failed",e);
				return ok;
			}

			// From here the provider stores orientation samples; unSetSave in onRecordingStopped
			// ends that.
			mCurrentOrientationProvider.setSave();

			/* Start countdown timer */
			mCountDownTimer.start();
			mIsStopping = false;
			isRecording = true;
			setCaptureButtonImage(isRecording);
			// Enabled again so the next tap can stop the recording.
			mUseCamera.setEnabled(true);
			ok = true;
		}
		return ok;
	}

	/**
	 * Switches between video and camera modes.
	 * 
	 */
	private void switchCameraVideoMode() {
		// Only swaps the mode and icons; the camera stays open.
		switch (mCameraCurrentMode) {
			case CAMERA_MODE:
				mCameraCurrentMode = VIDEO_MODE;
				mCameraMode.setImageResource(R.mipmap.camera_mode);
				mUseCamera.setImageResource(R.mipmap.video_mode);
				break;
			case VIDEO_MODE:
				mCameraCurrentMode = CAMERA_MODE;
				mCameraMode.setImageResource(R.mipmap.video_mode);
				mUseCamera.setImageResource(R.mipmap.camera_mode);
				break;
		}
	}
	
	
	/**
	 * Stop recording process.
	 */

	private void stopRecording() {
		DefaultLogger.d(TAG,"stopRecording start");
		// Null means a stop is already running on the worker or the recorder was released;
		// finishing happens only when no stop is pending.
		if (mMediaRecorder == null) {
			DefaultLogger.e(TAG, "MediaRecorder null");
			if (!mIsStopping) {
				finish();
			}
		}
		else {
			// The worker thread owns the recorder from here, so onPause and repeated stop calls
			// leave it alone.
			final MediaRecorder recorder = mMediaRecorder;
			mMediaRecorder = null;
			mIsStopping = true;
			// recorder.stop blocks until the file is finalized, so it runs off the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						DefaultLogger.d(TAG,"MediaRecorder stop");
						recorder.stop();
						DefaultLogger.d(TAG,"MediaRecorder stop finished");
						// Posting through a view brings onRecordingStopped back to the UI thread.
						mUseCamera.post(new Runnable() {
							@Override
							public void run() {
								onRecordingStopped();
							}
						});
					} catch (IllegalStateException e) {
						// Reached when stop() is called in the wrong state. The file is kept,
						// onRecordingStopped is not posted and the activity finishes without a
						// result. This catch must stay above the RuntimeException one, which is
						// its superclass.
						e.printStackTrace();
						finishOnUiThread();
					}
					catch (RuntimeException e) {
						// Stop failed, discard the incomplete file
						mVideoFile.delete();
						finishOnUiThread();
					}
					finally {
						// Runs on the worker thread after every outcome. It releases the
						// recorder, relocks the camera and stops the orientation provider.
						releaseMediaRecorder(recorder);
					}
				}
			}).start();
		}
	}

	/**
	 * Finishes the activity on the UI thread without a result.
	 */
	private void finishOnUiThread() {
		// Used by worker and ffmpeg callbacks, which do not run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Process onRecording stopped.
	 */
	
	private void onRecordingStopped() {
		DefaultLogger.d(TAG,"Camera stop preview");
		// onPause may have released the camera while the worker thread was stopping.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
		// The spinner stays visible through audio extraction until the activity finishes.
		mCreationProgressView.setVisibility(View.VISIBLE);
		mCountDownTimer.cancel();
		isRecording = false;
		mUseCamera.setImageResource(R.mipmap.video_mode);
		mUseCamera.setEnabled(true);

		mCurrentOrientationProvider.stop();
		mCurrentOrientationProvider.unSetSave();
		// On success, the ffmpeg handler calls quaternionJson, which sets the "video" result and
		// finishes; on failure it finishes without a result.
		createAudioSteam(mVideoFileName, mAudioFileName);
	}

	/**
	 * Set either video or photo button image depending if recording.
	 * 
	 * @param state
	 *            true while recording.
	 */
	private void setCaptureButtonImage(boolean state) {
		if (state) {
			/* STOP BUTTON */
			mUseCamera.setImageResource(R.mipmap.stop_recording);
		} else {
			mUseCamera.setImageResource(R.mipmap.video_mode);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The recorder is released first so the camera can be relocked; releasing the camera first
		// would null mCamera and skip the lock.
		releaseMediaRecorder();
		releaseCamera();
	}

	private void releaseMediaRecorder() {
		// Clearing the field first makes a later stopRecording see null and not touch this
		// instance.
		final MediaRecorder recorder = mMediaRecorder;
		mMediaRecorder = null;
		releaseMediaRecorder(recorder);
	}

	private void releaseMediaRecorder(MediaRecorder recorder) {
		if (recorder != null) {
			// reset then release frees the recorder; lock takes the camera back from it after the
			// unlock in setupMediaRecorder.
			recorder.reset();
			recorder.release();
			if( mCamera != null ) {
				mCamera.lock();
			}
		}
		// Runs even when recorder is null, so onPause always stops orientation tracking.
		if (mCurrentOrientationProvider != null) {
			mCurrentOrientationProvider.stop();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	private int mTotalRotation;
	/**
	 * Maps Surface rotation constants to degrees for sensorToDeviceRotation.
	 */
	private static SparseIntArray ORIENTATIONS = new SparseIntArray();
	static {
		ORIENTATIONS.append(Surface.ROTATION_0, 0);
		ORIENTATIONS.append(Surface.ROTATION_90, 90);
		ORIENTATIONS.append(Surface.ROTATION_180, 180);
		ORIENTATIONS.append(Surface.ROTATION_270, 270);
	}


	/**
	 * For a back camera with offset 90 at ROTATION_90: (90 - 90 + 360) % 360 = 0. When
	 * mCameraInUse is 0, offset 270 at ROTATION_0 gives 270, then (360 - 270) % 360 = 90,
	 * mirroring the result.
	 */
	private int sensorToDeviceRotation( int cameraRotationOffset, int deviceOrientation) {
		int sensorOrientation = ORIENTATIONS.get(deviceOrientation);

		int displayRotation;
		if( mCameraInUse == 0 ) { // front camera, mirrored
			displayRotation = (cameraRotationOffset + sensorOrientation) % 360;
			displayRotation = (360 - displayRotation) % 360;
		}
		else {
			displayRotation = (cameraRotationOffset - sensorOrientation + 360) % 360;
		}
		return displayRotation;
	}

	private void adjustRotation() {
		// If the id is unknown or getCameraInfo throws, mTotalRotation keeps its previous value.
		if( mCameraId != -1 ) {
			int deviceOrientation = getWindowManager().getDefaultDisplay().getRotation();
			Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
			try {
				Camera.getCameraInfo(mCameraId, camInfo);
				int cameraRotationOffset = camInfo.orientation;
				mTotalRotation = sensorToDeviceRotation(cameraRotationOffset, deviceOrientation);
			}
			catch (RuntimeException e) {
				DefaultLogger.e(TAG, "Unable to get camera");
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean setupCamera(int width, int height) {
		boolean ok = false;
		// Resolved on every call, so switchCamera's new mCameraInUse takes effect on the next
		// resume.
		mCameraId = CameraHelper.getCameraId(mCameraInUse);
		if( mCameraId == -1 ) {
			DefaultLogger.e(TAG,"Unable to get cameraid");
			return ok;
		}

		mCamera = CameraHelper.getCamera(mCameraId);
		if(mCamera == null) {
			DefaultLogger.e(TAG,"Unable to get camera");
			return ok;
		}

		// The rotation must be known before sizing, since it decides whether width and height are
		// swapped.
		adjustRotation();
		
		// Camera sizes are in sensor orientation. A 1080x1920 texture at rotation 90 asks
		// chooseOptimalSize for 1920x1080.
		boolean swappedDimensions = false;
		switch (mTotalRotation) {
			case 0:
			case 180:
				swappedDimensions = false;
				break;
			case 90:
			case 270:
				swappedDimensions = true;
				break;
		}

		int videoWidth = width;
		int videoHight = height;
		if (swappedDimensions) {
			videoWidth = height;
			videoHight = width;
		}

		Camera.Parameters parameters;
		parameters = mCamera.getParameters();
		List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
		Camera.Size preview = CameraHelper.chooseOptimalSize(mSupportedPreviewSizes, videoWidth, videoHight);

		parameters.setPreviewSize(preview.width, preview.height);
		// Turns the preview on screen by the same angle that is later used as the recorder's
		// orientation hint.
		mCamera.setDisplayOrientation( mTotalRotation );

		// mFlashMode survives the camera reopening, so the chosen mode is reapplied on every
		// setup.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			switch (mFlashMode) {
				case FLASH_ON:
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					break;
				case FLASH_OFF:
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					break;
				case FLASH_AUTO:
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					break;
			}
		}

		try {
			mCamera.setParameters(parameters);
		}
		catch (RuntimeException e) {
			DefaultLogger.e(TAG,"Camera setparameters failed",e);
			return ok;
		}
		try {
			// The texture must be attached before startPreview, or no frames reach the
			// TextureView.
			mCamera.setPreviewTexture(mTextureView.getSurfaceTexture());
		}
		catch (IOException ioe) {
			Log.e(TAG, "Surface texture is unavailable or unsuitable" + ioe.getMessage());
			return ok;
		}
		if( startPreview() ) {
			ok = true;
		}
		return ok;
	}

	private void loadAvatar() {
		int avatarRscId = R.drawable.z_cam_mask_landscape;
		// Decoded synchronously on the UI thread from a bundled drawable.
		Bitmap avatarBmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), avatarRscId);
		onAvatarLoaded(avatarBmp);
	}

	protected void onAvatarLoaded(Bitmap bitmap) {
		// getScene returns the drawer installed in onCreate, so this sets the avatar on the same
		// sceneDrawer.
		BGCropSceneDrawer sceneDrawer = (BGCropSceneDrawer) mCropView.getScene();
		sceneDrawer.setAvatar(bitmap);
	}

	/**
	 * Converting quaternion array into json
	 */
	void quaternionJson() {
		// one json for all camera movements
		Quaternion[] array = mCurrentOrientationProvider.getAll();
		// One slot per stored sample; slots whose quaternion is null stay null and print as "null"
		// in Arrays.toString.
		JSONObject[] tempJson = new JSONObject[array.length];

		try {
			// put camera default settings
			jsonOutput.put("name", "ARTest");
			jsonOutput.put("startTime", "0.0");
			// mDuration in milliseconds, stored as a string like the other fields.
			jsonOutput.put("duration", "" + mDuration);
			jsonOutput.put("cameraOrbiting", "false");

			for (int i = 0; i < array.length; i++) {
				// make json object for all keyframes
				if (array[i] != null) {
					tempJson[i] = new JSONObject();
					tempJson[i].put("time", "" + array[i].getTime());
					tempJson[i].put("position", "0.0 0.0 0.0");
					tempJson[i].put("rotation", array[i].toString());
					tempJson[i].put("scale", "1.0 1.0 1.0");
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// This runs from the ffmpeg success callback, so the result and finish are posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("type", "video");
				returnIntent.putExtra("json", jsonOutput.toString());
				// Keyframes travel as the text of the array, each object rendered by
				// JSONObject.toString.
				returnIntent.putExtra("keyFrames", Arrays.toString(tempJson));
				returnIntent.putExtra("videoURI", mVideoFileName);
				returnIntent.putExtra("audioURI", mAudioFileName);
				returnIntent.putExtra("audioDuration", mDuration);
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
	}

	/**
	 * Creating audio stream file from video.
	 * 
	 * @param input
	 *            input video file name.
	 * @param audio
	 *            output audio file name.
	 */
	private void createAudioSteam(final String input, final String audio) {
		Log.d(TAG, "creating audio stream");
		FFMPEGWrapper mFFMPEGWrapper = FFMPEGWrapper.getInstance(getApplicationContext());
		FFmpeg mFFMPEG = mFFMPEGWrapper.ffmpeg;

		// check if there is another ffmpeg instance
		while (mFFMPEG.isFFmpegCommandRunning()) {
			mFFMPEG.killRunningProcesses();
		}

		// extract audio
		try {
			// The input is the finished video file and the output is mAudioFileName; the handler
			// decides how the activity ends.
			mFFMPEG.execute(FFMPEGUtils.formFFMPEGExtractAudioCommand(input, audio), new ExecuteBinaryResponseHandler() {
				boolean isPlayed = false;

				@Override
				public void onStart() {
				}

				@Override
				public void onProgress(String message) {
				}

				// Extraction failure closes the activity without a result, even though the video
				// file stays on disk.
				@Override
				public void onFailure(String message) {
					finishOnUiThread();
				}

				@Override
				public void onSuccess(String message) {
					Log.d(TAG, "audio extracted from video file");
					quaternionJson();
				}

				@Override
				public void onFinish() {
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			System.out.println("MARA THESIS FINAL FFMPEG TRAC : Exception" + e.getMessage());
		}
	}

	private void switchCamera() {
		// Toggles using the CameraInfo facing constants; any other value leaves mCameraInUse
		// unchanged, but the camera is still reopened.
		switch (mCameraInUse) {
			case Camera.CameraInfo.CAMERA_FACING_BACK:
				mCameraInUse = Camera.CameraInfo.CAMERA_FACING_FRONT;
				mChangeFlash.setVisibility(View.VISIBLE);
				break;
			case Camera.CameraInfo.CAMERA_FACING_FRONT:
				mCameraInUse = Camera.CameraInfo.CAMERA_FACING_BACK;
				mChangeFlash.setVisibility(View.GONE);
				break;
		}
		// A full release and reopen is what makes setupCamera open the newly chosen camera.
		onPause();
		onResume();
	}
}
