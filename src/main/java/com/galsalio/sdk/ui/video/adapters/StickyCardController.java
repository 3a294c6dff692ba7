/*
 * Inserts informational sticky cards into video item lists and remembers, per card, whether it
 * should still be shown. Each card type has a boolean in the SDK's shared preferences that reads
 * as true until setStickyShown stores false. initPublicStickyCards builds four public cards with
 * fixed target indices and inserts those that fit the list and are still enabled.
 * initPrivateStickyCards inserts an expire card near the end and an intro card at the end, telling
 * the adapter about each insertion. Both init methods mutate and return the list they are given.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.video.StickyCardData;
import com.galsalio.sdk.models.video.VideoListItem;

import java.util.ArrayList;
import java.util.List;

public class StickyCardController {
	
	/**
	 * Sticky types 1 to 6 are the values matched by the switch statements below and stored in each
	 * StickyCardData; the first four are public cards, the last two private.
	 */
	public static final int sticky_card_public_1 = 1; //WELCOME TO GALSALIO CARD
	public static final int sticky_card_public_2 = 2; //CREATE GALSALIO 
	public static final int sticky_card_public_3 = 3; //CLONE A GALSALIO
	public static final int sticky_card_public_4 = 4; //SHARE GALSALIO 
	public static final int sticky_card_private_1 = 5; //MY ZOOBES INTRO
	public static final int sticky_card_private_2 = 6; //EXPIRE
	
	ArrayList<StickyCardData> stickyCardsList = new ArrayList<StickyCardData>();
	
	SharedPreferences sharedPref;
	
	SharedPreferences.Editor editor;
	
	BaseVideoListAdapter adapter;
	
	/**
	 * Preference keys holding each card type's show flag, plus one flag recording that the expire
	 * card has been inserted at least once.
	 */
	private String
	showPublic1 = "stickycard_showPublic1",
	showPublic2 = "stickycard_showPublic2",
	showPublic3 = "stickycard_showPublic3",
	showPublic4 = "stickycard_showPublic4",
	showPrivate1 = "stickycard_showPrivate1",
	showPrivate2 = "stickycard_showPrivate2",
	wasAddedPrivate2SC = "stickycard_wasAddedPrivate2SC";

	
	/**
	 * Keeps the last expire card built by initPrivateStickyCards.
	 */
	private StickyCardData stickyCardPriv2 = null;
	
	/**
	 * Leaves sharedPref null, so the preference-backed methods need an instance built with a
	 * Context.
	 */
	public StickyCardController() {

	}

	public StickyCardController(Context context) {
		super();
		sharedPref = GalsalioContext.config().getSharedPrefs(context);
	}
	
	/**
	 * initPrivateStickyCards calls notifyItemInserted on the adapter, so private cards need an
	 * instance built with this constructor.
	 */
	public StickyCardController(Context context, BaseVideoListAdapter adapter) {
		super();
		this.adapter = adapter;
		sharedPref = GalsalioContext.config().getSharedPrefs(context);
	}
	
	/**
	 * A missing key reads as true, so each card shows until it is marked; a type outside 1 to 6
	 * returns false.
	 */
	public boolean showStickyOfType(int stickyType) {
		
		boolean show = false;
		
		switch (stickyType) {
			case sticky_card_public_1: show = sharedPref.getBoolean(showPublic1, true); break;
			case sticky_card_public_2: show = sharedPref.getBoolean(showPublic2, true); break;
			case sticky_card_public_3: show = sharedPref.getBoolean(showPublic3, true); break;
			case sticky_card_public_4: show = sharedPref.getBoolean(showPublic4, true); break;
			case sticky_card_private_1: show = sharedPref.getBoolean(showPrivate1, true); break;
			case sticky_card_private_2: show = sharedPref.getBoolean(showPrivate2, true); break;
		}
		return show;
	}
	
	/**
	 * Stores false for the type with apply, which updates the in-memory preferences at once and
	 * writes to disk asynchronously; an unknown type changes nothing.
	 */
	public void setStickyShown(int stickyType) {
		
		switch (stickyType) {
		case sticky_card_public_1: sharedPref.edit().putBoolean(showPublic1, false).apply(); break;
		case sticky_card_public_2: sharedPref.edit().putBoolean(showPublic2, false).apply(); break;
		case sticky_card_public_3: sharedPref.edit().putBoolean(showPublic3, false).apply(); break;
		case sticky_card_public_4: sharedPref.edit().putBoolean(showPublic4, false).apply(); break;
		case sticky_card_private_1: sharedPref.edit().putBoolean(showPrivate1, false).apply(); break;
		case sticky_card_private_2: sharedPref.edit().putBoolean(showPrivate2, false).apply(); break;
		}
	}
	
	public void hideStickyCard(int stickyType) {
		
		editor = sharedPref.edit();
		
		switch(stickyType) {
		case sticky_card_public_1: editor.putBoolean(showPublic1, false); break;
		case sticky_card_public_2: editor.putBoolean(showPublic2, false); break;
		case sticky_card_public_3: editor.putBoolean(showPublic3, false); break;
		case sticky_card_public_4: editor.putBoolean(showPublic4, false); break;
		case sticky_card_private_1: editor.putBoolean(showPrivate1, false); break;
		case sticky_card_private_2: editor.putBoolean(showPrivate2, false); break;
	}
	}
	
	/**
	 * Inserts into itemList itself and returns that same list, so the caller's list is changed.
	 */
	public List<VideoListItem> initPublicStickyCards(Context context, List<VideoListItem> itemList) {
		
		ArrayList<StickyCardData> tempList = new ArrayList<StickyCardData>();
		
		// Target indices 0, 4, 10 and 15 are fixed per card and are counted in the list as it
		// grows, because earlier cards are inserted first.
		StickyCardData stickyCardPublic1 = new StickyCardData(
				"sticky.Public.1", //cardId
				sticky_card_public_1, //id
				false, //isPrivate
				0, //position
				context.getResources().getString(R.string.sticky_public_1_title),  //cardTitle
				context.getResources().getString(R.string.sticky_public_1_txt), //cardText
				context.getResources().getString(R.string.sticky_public_1_btn_ok), //cardButton
			    R.drawable.z_vl_sc_illu_welcome_insp); //cardImage
		tempList.add(stickyCardPublic1);
		
		StickyCardData stickyCardPublic2 = new StickyCardData(
				"sticky.Public.2", //cardId
				sticky_card_public_2, //id
				false, //isPrivate
				4, //position
				context.getResources().getString(R.string.sticky_public_2_title),  //cardTitle
				context.getResources().getString(R.string.sticky_public_2_txt), //cardText
				context.getResources().getString(R.string.sticky_public_2_btn_ok), //cardButton
			    R.drawable.z_vl_sc_illu_create); //cardImage
		tempList.add(stickyCardPublic2);
		
		StickyCardData stickyCardPublic3 = new StickyCardData(
				"sticky.Public.3", //cardId
				sticky_card_public_3, //id
				false, //isPrivate
				10, //position
				context.getResources().getString(R.string.sticky_public_3_title),  //cardTitle
				context.getResources().getString(R.string.sticky_public_3_txt), //cardText
				context.getResources().getString(R.string.sticky_public_3_btn_ok), //cardButton
			    R.drawable.z_vl_sc_illu_clone); //cardImage
		tempList.add(stickyCardPublic3);
		
		StickyCardData stickyCardPublic4 = new StickyCardData(
				"sticky.Public.4", //cardId
				sticky_card_public_4, //id
				false, //isPrivate
				15, //position
				context.getResources().getString(R.string.sticky_public_4_title),  //cardTitle
				context.getResources().getString(R.string.sticky_public_4_txt), //cardText
				context.getResources().getString(R.string.sticky_public_4_btn_ok), //cardButton
			    R.drawable.z_vl_sc_illu_share); //cardImage
		tempList.add(stickyCardPublic4);
	
		ArrayList<StickyCardData> stickyCardsList = new ArrayList<StickyCardData>();
		
		//keep only cards whose position lies within the public list
		
		for (int i = 0; i < tempList.size(); i++) {
			StickyCardData item = tempList.get(i);
			// A card is kept only when its index is below the original list size; a 12-item list
			// keeps the cards at 0, 4 and 10 and drops the one at 15, and an empty list keeps
			// none.
			if (itemList.size() > item.getPosition()) {
				stickyCardsList.add(item);
			}
		}
		
		//displaying sticky card depending if it was shown
		
		for (StickyCardData stickyCardData : stickyCardsList) {
			if (showStickyOfType(stickyCardData.getStickyType())) {
				// Cards are inserted in increasing index order and the list only grows, so every
				// index stays in bounds; with all four shown on a 12-item list, the card at 4
				// lands after three original items because the card at 0 already took a slot.
				itemList.add(stickyCardData.getPosition(), new VideoListItem(stickyCardData));
			}
		}
		
		return itemList;
	}
	
	/**
	 * Inserts the expire card first and the intro card after it; neither card's show flag is
	 * changed here, so both keep appearing until setStickyShown is called for them.
	 */
	public List<VideoListItem> initPrivateStickyCards(Context context, List<VideoListItem> itemList) {
		
		//adding expire sticky card
		
		if (showStickyOfType(sticky_card_private_2)) {
			
			int position = -1;
			// Once the expire card has been added, it is still added later even when the private
			// list is empty.
			boolean addSC = sharedPref.getBoolean(wasAddedPrivate2SC, false);
			
			// An empty list with the flag set puts the card at 0; a non-empty list puts it before
			// the last item, e.g. index 4 in a 5-item list; an empty list with the flag unset
			// leaves addSC false and position -1, so nothing is inserted.
			if (itemList.size() == 0 && addSC) {
				position = 0;
				addSC = true;
			} else if (itemList.size() >= 1) {
				position = itemList.size()-1;
				addSC = true;
			}
			
			if (addSC) {
		
			stickyCardPriv2 = new StickyCardData(
				"sticky.Private.2", //cardId
				sticky_card_private_2, //id
				true, //isPrivate
				position, //position
				context.getResources().getString(R.string.sticky_private_2_title),  //cardTitle
				context.getResources().getString(R.string.sticky_private_2_txt), //cardText
				context.getResources().getString(R.string.sticky_private_2_btn_ok), //cardButton
				R.drawable.z_vl_sc_illu_expire); //cardImage
			itemList.add(position, new VideoListItem(stickyCardPriv2));
			
			adapter.notifyItemInserted(position); //notifying change in ui
			
			// Recorded after the insertion so that later calls with an empty list still add the
			// card.
			sharedPref.edit().putBoolean(wasAddedPrivate2SC, true).apply();
		}
	}
		
		//declaring sticky card for welcome to my zoobes
		
		if (showStickyOfType(sticky_card_private_1)) {
			
			// Placed after every current item, including an expire card inserted just above; for
			// an empty list, size and 0 give the same index.
			int position = 0;
			
			if (itemList.size() > 0) {
				position = itemList.size();
			}
			
		StickyCardData stickyCardPriv1 = new StickyCardData(
				"sticky.Private.1", //cardId
				sticky_card_private_1, //id
				true, //isPrivate
				position, //position
				context.getResources().getString(R.string.sticky_private_1_title),  //cardTitle
				context.getResources().getString(R.string.sticky_private_1_txt), //cardText
				context.getResources().getString(R.string.sticky_private_1_btn_ok), //cardButton
			    R.drawable.z_vl_sc_illu_welcome_myzoobe);
		itemList.add(position, new VideoListItem(stickyCardPriv1));
			
		adapter.notifyItemInserted(position); //notifying change in ui
	}
		return itemList;
	}
	
}
