/*
 * Holds a pair of public Fragment fields, one for the master pane and one for the detail pane.
 */
package com.galsalio.sdk.ui.helper;

import android.support.v4.app.Fragment;

public class MasterDetailFragments {
	public Fragment master, detail;
}
