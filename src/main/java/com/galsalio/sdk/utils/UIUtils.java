/*
 * Static Android view helpers: dp to pixel conversion, screen size and density labels, splitting a
 * Matrix into position, scale and rotation, sizing TextViews to their measured text, resolving
 * theme colours and resources, full screen mode, one-shot global layout listeners, soft keyboard
 * control and hit testing. The methods share no mutable state. addOnGlobalLayoutListener depends
 * on removeGlobalLayoutListener to unregister its wrapper, and interpolateColor2 blends each
 * channel through MathUtils.interpolate.
 */
package com.galsalio.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.logging.DefaultLogger;

public class UIUtils {
	
	public static final String lorumIpsum = "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.";
	
	public static final String TAG = DefaultLogger.makeLogTag(UIUtils.class);


	public static int convertDip2Pixels(Context context, int dip) {
		// applyDimension scales by display density and the cast truncates, e.g. 3 dp at density
		// 1.5 gives 4.5, stored as 4.
		int pixels = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());

		return pixels;
	}

	public static int getSceneHeight(int sceneWidth, GalsalioConfiguration config) {
		// Keeps the background's aspect ratio by multiplying before the integer division, e.g.
		// 1080 wide with a 1920x1080 background gives 607. A zero background width throws
		// ArithmeticException.
		return sceneWidth * config.getBackgroundHeight() / config.getBackgroundWidth();
	}

	public static float[] getTransformFromMatrix(Matrix mtx, boolean angleInDegree) {
		// Three points mapped at once: the origin, the unit x point and the unit y point.
		float[] v = new float[] { 0, 0, 1, 0, 0, 1 };
		mtx.mapPoints(v);
		float px = v[0];
		float py = v[1];
		float dx = v[2] - v[0];
		float dy = v[3] - v[1];
		// The length of the mapped x axis is the horizontal scale. E.g. scale 2 then rotate 90°:
		// (1,0) maps to (0,2), so sx is 2 and atan2(2,0) gives π/2, or 90 degrees.
		float sx = (float) dist(dx, dy);
		float hx = v[4] - v[0];
		float hy = v[5] - v[1];
		float sy = (float) dist(hx, hy);
		double angle = 0;
		// A collapsed x axis has no direction, so the angle is set to 0.
		if (sx == 0) {
			angle = 0;
		} else {
			angle = angle(dx, dy);
		}
		if (angleInDegree) {
			angle = (180 / Math.PI) * angle;
		}
		float x = px;
		float y = py;
		float width = sx;
		float height = sy;
		float rotateAngle = (float) angle;
		// Result order is x, y, width (x scale), height (y scale), rotation.
		float[] retArr = new float[5];
		retArr[0] = x;
		retArr[1] = y;
		retArr[2] = width;
		retArr[3] = height;
		retArr[4] = rotateAngle;
		return retArr;
	}

	public static double dist(float dx, float dy) {
		return Math.sqrt((dx * dx) + (dy * dy));
	}

	public static double angle(float dx, float dy) {
		return Math.atan2(dy, dx);
	}

	public static void setVisible(final View view, boolean visible) {
		if (view != null) {
			// INVISIBLE still reserves layout space; setVisibleOrGone frees it.
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
	public static void setVisibleOrGone(final View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public static String getScreenSize(Resources r) {
		String size = "??";
		// Masking keeps only the size bits of screenLayout.
		int val = r.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (val == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			size = "small";
		} else if (val == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			size = "medium";
		} else if (val == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			size = "large";
		} else if (val == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			size = "xlarge";
		}

		String dpi = "??";
		val = r.getDisplayMetrics().densityDpi;

		if (val == DisplayMetrics.DENSITY_LOW) {
			dpi = "ldpi";
		} else if (val == DisplayMetrics.DENSITY_MEDIUM) {
			dpi = "mdpi";
		} else if (val == DisplayMetrics.DENSITY_HIGH) {
			dpi = "hdpi";
		} else if (val == DisplayMetrics.DENSITY_XHIGH) {
			dpi = "xhdpi";
		} else if (val == DisplayMetrics.DENSITY_XXHIGH) {
			dpi = "xxhdpi";
		}

		// Unmatched values stay "??", e.g. "large ??" for a density not listed.
		return size + " " + dpi;
	}

	public static int getScreenWidth(final Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		return displaymetrics.widthPixels;
	}

	public static int getScreenHeight(final Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		return displaymetrics.heightPixels;
	}

	public static int getScreenWidthDp(final Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		// Divides by the density factor, e.g. 1080 px at density 3.0 gives 360 dp.
		return Math.round(displaymetrics.widthPixels / displaymetrics.density);
	}

	public static int getScreenHeightDp(final Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		return Math.round(displaymetrics.heightPixels / displaymetrics.density);
	}

	public static void setText(TextView textView, String text, int reducedLineWidthCharLimit) {
		setText(textView, text, reducedLineWidthCharLimit, reducedLineWidthCharLimit);
	}

	/**
	 * Sets a width from the measured text, then the text. At or under singelLineCharLimit the
	 * width is the full text plus 5 px. Up to reducedLineWidthCharLimit it is the full text minus
	 * 5 px. Beyond that it is the first reducedLineWidthCharLimit characters plus 5 px, so longer
	 * text wraps at that width. The three-argument overload passes equal limits, so the middle
	 * case never runs there.
	 */
	public static void setText(TextView textView, String text, int reducedLineWidthCharLimit, int singelLineCharLimit) {

		int textlen = text.length();

		float size = 0f;
		if (textlen <= singelLineCharLimit) {
			size = textView.getPaint().measureText(text.toString()) + 5;
		} else if (textlen <= reducedLineWidthCharLimit) {
			size = textView.getPaint().measureText(text.toString()) - 5;
		} else {
			// Needs reducedLineWidthCharLimit to be no more than the text length, which this
			// branch guarantees.
			size = textView.getPaint().measureText(text.toString(), 0, reducedLineWidthCharLimit) + 5;

		}
		textView.setWidth(Math.round(size));
		textView.setText(text);
	}

	public static void setTextToWidth(TextView textView, String text, float width) {
		// Text with no space or hyphen gets a width fitted to itself plus 5 px; other text gets
		// the given width.
		if ((!text.contains(" ")) && (!text.contains("-"))) {
			float size = textView.getPaint().measureText(text.toString()) + 5;

			textView.setWidth(Math.round(size));
		} else {
			textView.setWidth(Math.round(width));
		}
		textView.setText(text);

	}

	/** The colour at x between a (x = 0) and b (x = 1), each ARGB channel blended on its own. */
	public static int interpolateColor2(int a, int b, float x) {
		return Color.argb(Math.round(MathUtils.interpolate(Color.alpha(a), Color.alpha(b), x)),
				Math.round(MathUtils.interpolate(Color.red(a), Color.red(b), x)),
				Math.round(MathUtils.interpolate(Color.green(a), Color.green(b), x)),
				Math.round(MathUtils.interpolate(Color.blue(a), Color.blue(b), x)));
	}

	public static int getColorFromTheme(Context ctx, int attrId) {
		TypedValue tv = new TypedValue();
		// resolveRefs true follows references to the final value; false means the theme lacks the
		// attribute.
		if (!ctx.getTheme().resolveAttribute(attrId, tv, true)) {
			throw new Resources.NotFoundException("Attribute not found");
		}

		final int actionBarColor;
		// Inline colour values are used directly; any other value must carry a resource id, which
		// is loaded as a colour.
		if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			actionBarColor = tv.data;
		} else {
			if (tv.resourceId <= 0) {
				throw new Resources.NotFoundException("Wrong resource type");
			}
			actionBarColor = ctx.getResources().getColor(tv.resourceId);
		}

		return actionBarColor;
	}

	public static int getResourceIdFromTheme(Context ctx, int attrId) {
		TypedValue value = new TypedValue();
		
		if (!ctx.getTheme().resolveAttribute(attrId, value, true)) {
			throw new Resources.NotFoundException("Attribute not found");
		}

		if (value.type == TypedValue.TYPE_REFERENCE) {
		}
		// The id of the resolved resource; resolveAttribute sets it to 0 when the value is inline
		// data.
		return value.resourceId;
	}
	
	public static void setViewSize(View v, int w, int h) {
		// Requires the view to have layout params already, e.g. from its parent; the same object
		// is edited and set back.
		ViewGroup.LayoutParams p = v.getLayoutParams();
		p.width = w;
		p.height = h;
		v.setLayoutParams(p);
	}

	@SuppressWarnings("deprecation")
	public static void setFullScreenMode(Activity a) {
		try {
			// Android only accepts window feature requests before content is set; any exception
			// here is caught below and logged.
			a.requestWindowFeature(Window.FEATURE_NO_TITLE);
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			// Hide status bar
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Before Jelly Bean the window flag hides the status bar; later versions use the
				// system UI flag and also hide the action bar.
				a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

				if (a.getActionBar() != null){
					a.getActionBar().hide();
				}
			}
		} catch (Exception e) {
			DefaultLogger.e("UIUtils", "Could not hide actionbar", e);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void removeGlobalLayoutListener(final View rootView, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// removeGlobalOnLayoutListener is the pre-API 16 name of the same removal.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			rootView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}	
	}
	
	public static void addOnGlobalLayoutListener(final View rootView, final ViewTreeObserver.OnGlobalLayoutListener listener) {
		// The wrapper removes itself before forwarding, so the listener runs once, on the next
		// layout pass.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				removeGlobalLayoutListener(rootView, this);
				listener.onGlobalLayout();
			}
		});
	}
	
	// Hide the soft keyboard
	public static void closeKeyBoard(Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus returns null when no view has focus; the resulting
			// NullPointerException is caught and logged.
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			DefaultLogger.d(TAG, "hideKeyboard successful");

		} catch (NullPointerException e) {
			DefaultLogger.w(TAG, "hideKeyboard : keyboard already closed");
		}
	}

	public static void showKeyBoard(EditText textView, Context context) {
		
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT marks the request as not made directly by the user.
			imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			DefaultLogger.w("UIUtils","showKeyboard : keyboard already open?");
		}
	}
	
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static boolean isInView(View v, int x, int y) {
		Rect bounds = new Rect();
		v.getGlobalVisibleRect(bounds);
		// x and y must be in the coordinate space getGlobalVisibleRect reports; only the visible
		// part of the view counts.
		return bounds.contains(x, y);
	}

	 
}
