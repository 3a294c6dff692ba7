/*
 * Callbacks for continuous pager movement and for settling on a page.
 */
package com.galsalio.sdk.ui.pager;

public interface PageEventHandler {
	public void onAnimate(int page, float pageOffset);
	public void onPage(int page);
}
