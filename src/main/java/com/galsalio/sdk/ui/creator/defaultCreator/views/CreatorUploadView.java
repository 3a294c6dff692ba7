/*
 * A linear-layout panel that shows upload progress as a percentage bar, a details line and a
 * cancel button. Each method looks up its child view by id on every call, so the inflated layout
 * must already contain views with those ids.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.ui.intro.IProgressIndicator;

public class CreatorUploadView extends LinearLayout implements IProgressIndicator {
	
	public CreatorUploadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CreatorUploadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CreatorUploadView(Context context) {
		super(context);
	}

	@Override
	public void reset() {
		// Clears the panel to zero progress and empty details text.
		setProgress(0);
		setProgressText("");
	}
	
	@Override
	public void setProgress(final int aVal) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.creator_upload_progress);
		// The maximum is fixed at 100, so aVal is read as a percentage.
		progress.setMax(100);
		progress.setProgress(aVal);
	}
	@Override
	public void setProgressText(final String aText) {
		TextView text = (TextView) findViewById(R.id.creator_upload_details);
		text.setText(aText);
	}
	
	/**
	 * The title is ignored; the panel has no title view.
	 */
	@Override
	public void setTitle(final String aTitle) {
	}

	public void setCancelListener(final View.OnClickListener l) {
		
		this.findViewById(R.id.upload_cancel_btn).setOnClickListener(l); 
	}
	
}
