/*
 * Wraps either a normal sticky card or a video sticky card. The constructor used decides which
 * field is filled and what getType returns.
 */
package com.galsalio.sdk.models.video;

import com.galsalio.sdk.logging.DefaultLogger;

public class AbstractStickyCard {
	public static final String TAG = DefaultLogger.makeLogTag(AbstractStickyCard.class);
	public static final int NORMAL_CARD = 1; 
	public static final int Video_CARD = 2;
	/**
	 * Each constructor sets this to NORMAL_CARD or Video_CARD, and the other card field stays
	 * null.
	 */
	private int mType = 0;
	public StickyCardData normalStickyCard;
	public VideoStickyCard videoStickyCard;
	 
	public AbstractStickyCard(StickyCardData card) {
		normalStickyCard = card;
		mType = NORMAL_CARD;
	}
	
	public AbstractStickyCard(VideoStickyCard card) {
		videoStickyCard = card;
		mType = Video_CARD;
	}
	
	public int getType() {
		return mType;
	}
}
