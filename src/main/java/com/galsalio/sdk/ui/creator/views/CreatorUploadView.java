/*
 * Shows upload progress for the creator screen. Its child progress bar, details text and cancel
 * button are looked up by id on every call, so the layout holding them must already be inflated
 * into this view before any setter or reset runs.
 */
package com.galsalio.sdk.ui.creator.views;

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
		setProgress(0);
		setProgressText("");
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public void setProgress(int progress) {
		// The max is forced to 100 on every call, so progress is a percentage. reset() passes 0
		// and an empty details text.
		ProgressBar p = (ProgressBar) findViewById(R.id.creator_upload_progress);
		p.setMax(100);
		p.setProgress(progress);
	}

	@Override
	public void setProgressText(String text) {
		TextView v = (TextView) findViewById(R.id.creator_upload_details);
		v.setText(text);					
	}

	public void setCancelListener(OnClickListener listener){
		View v = findViewById(R.id.upload_cancel_btn);
		v.setOnClickListener(listener);
	}

}
