package com.galsalio.sdk.intents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Intents to get a picture from the gallery or the camera.
 */
public class ImageIntentBuilder {

	/**
	 * A chooser between picking an image and taking a photo; the camera writes the photo to
	 * cameraUri.
	 */
	public static Intent getImageChooserIntent(Activity activity, Uri cameraUri, int titleResId) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		Intent chooser = Intent.createChooser(pick, activity.getString(titleResId));
		if (cameraUri != null) {
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		}
		return chooser;
	}

	/**
	 * The picked image, or cameraUri when the result came from the camera (no data, or the capture
	 * action).
	 */
	public static Uri getImageUriFromIntent(Activity activity, Intent data, Uri cameraUri) {
		if (data == null || data.getData() == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
			return cameraUri;
		}
		return data.getData();
	}
}
