/*
 * Common contract for drawer entries; getType picks the DLAdapter layout and view type.
 */
package com.galsalio.sdk.menu;

interface DLItem {
	public int getType();
	public int getId();
	public String getLabel();
	public boolean isEnabled();
	public boolean isCheckable();
	public boolean updateActionBarTitle();
}
