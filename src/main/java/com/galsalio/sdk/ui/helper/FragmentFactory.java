/*
 * Declares a factory contract that creates a new support-library Fragment on each call.
 */
package com.galsalio.sdk.ui.helper;

import android.support.v4.app.Fragment;

public interface FragmentFactory {
	public Fragment newInstance();
}
