package com.galsalio.sdk.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Converts fragment arguments to an intent: the "_uri" argument becomes the intent's data, the
 * other arguments its extras.
 */
public class IntentsHelper {

	public static Intent fragmentArgumentsToIntent(Bundle arguments) {
		Intent intent = new Intent();
		if (arguments == null) return intent;
		Uri data = arguments.getParcelable("_uri");
		if (data != null) intent.setData(data);
		intent.putExtras(arguments);
		intent.removeExtra("_uri");
		return intent;
	}
}
