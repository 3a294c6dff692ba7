/*
 * A category tab made of a text label and a bottom indicator view, which are looked up on first
 * use, since no constructor binds them. Selecting the tab shows the indicator and selects the
 * label, whose colour list then switches to the tab colour.
 */
package com.galsalio.sdk.ui.video.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;

public class VideoCategoryTab extends RelativeLayout {
	private TextView mTextView;
	private View mTab;

	
	public VideoCategoryTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VideoCategoryTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoCategoryTab(Context context) {
		super(context);
	}

	/**
	 * Lookups run only while a reference is still null, so every public method can call this
	 * cheaply.
	 */
	private void init() {
		if (mTextView == null)
			mTextView = (TextView)findViewById(R.id.category_btn_text);
		if (mTab == null)
			mTab = findViewById(R.id.category_btn_bottom);
	}

	public void setText(CharSequence text) {
		init();
		mTextView.setText(text);
	}
	
	public CharSequence getText() {
		init();
		return mTextView.getText();
	}
	
	public void setTabColor(int color) {
		init();
		mTab.setBackgroundColor(color);
		// The unselected colour is the label's current default. Calling this again reuses the
		// default from the last call, because the empty state set is the list's default entry.
		int defaultColor = mTextView.getTextColors().getDefaultColor();
		int[] colors = new int[] { color, defaultColor };
		// The selected state is listed first so it matches before the empty set, which matches
		// every state.
		int[][] states = { new int[] { android.R.attr.state_selected }, new int[] {} };
		ColorStateList csl = new ColorStateList(states, colors);
		mTextView.setTextColor(csl);
	}
	
	public void setTabColorId(int resourceId) {
		setTabColor(getContext().getResources().getColor(resourceId));
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		init();
		mTextView.setSelected(selected);
		// The indicator is hidden with INVISIBLE rather than GONE, so it keeps its space and the
		// tab's height does not change.
		mTab.setVisibility(isSelected()?View.VISIBLE:View.INVISIBLE);
	}
}
