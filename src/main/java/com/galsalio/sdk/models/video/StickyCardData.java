/*
 * Holds the display data of a sticky card: id, type, list position, title texts, an image given as
 * an int, and the privacy flags. The constructor sets everything except position, which
 * setNormalStickyPosition can change later.
 */
package com.galsalio.sdk.models.video;

import com.galsalio.sdk.logging.DefaultLogger;

public class StickyCardData {

	public static final String TAG = DefaultLogger.makeLogTag(StickyCardData.class);
	private String _ID;
	private int mType = 0;
	private int mPosition = 0;
	private String mTitleText1;
	private String mSubTitle;
	private String mBtnText1;
	private String mBtnText2;
	private String mBtnLinkText;
	/**
	 * Holds an int, which getNormalStickyIllu returns unchanged.
	 */
	private int mImageUrlString;
	private boolean mIsPublic;
	private boolean mIsPrivate;
	private String mMessage;

	public StickyCardData(String id, int type, boolean isPrivate, int position,
			String titleText1, String subTitle, String btnText1,
			int imageUrlString) {
		_ID = id;
		mType = type;
		mPosition = position;
		mTitleText1 = titleText1;
		mSubTitle = subTitle;
		mImageUrlString = imageUrlString;
		mBtnText1 = btnText1;
		mIsPrivate = isPrivate;
		// mIsPublic is always the opposite of mIsPrivate, so the two privacy getters never return
		// the same value.
		mIsPublic = !isPrivate;
	}

	public int getNormalStickyType() {
		return mType;
	}

	public String getNormalStickyId() {
		return this._ID;
	}

	public void setNormalStickyPosition(int position) {
		this.mPosition = position;
	}

	public String getNormalStickyTitle() {
		return mTitleText1;
	}

	public String getNormalStickySubTitle() {
		return mSubTitle;
	}

	public String getNormalStickyBtn1Text() {
		return mBtnText1;
	}

	public String getStickyBtn2Text() {
		return mBtnText2;
	}

	public boolean isNormalStickyPublic() {
		return mIsPublic;
	}

	public boolean isNormalStickyPrivate() {
		return mIsPrivate;
	}

	public int getNormalStickyIllu() {
		return mImageUrlString;
	}

	public int getNormalStickyPosition() {
		return mPosition;
	}
}
