/*
 * Holds the settings for a navigation drawer: its items, adapter, shadow, icon and open/close
 * description resources, plus the signed-in user's name. getConfiguration builds one from a menu
 * resource by inflating it, turning each MenuItem into a section or an item, and wiring those
 * items into a DLAdapter with default drawer resources. setLoginInfo later edits the login entry
 * in place and asks the adapter to redraw.
 */
package com.galsalio.sdk.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.utils.ImageReference;

/*
 * DLActivityConfiguration is a class which makes it easier
 * to set and get preferences regarding elements which are customizable
 * about the DLActivity.
 */
public class DLActivityConfiguration {
	/**
	 * These are public and non-final, so any code can reassign these ids. They mirror menu
	 * resource ids, except ITEM_YT, which is a literal.
	 */
	public static int ITEM_LOGIN = R.id.menu_login;
	public static int ITEM_VIDEOS = R.id.menu_videos;
	public static int ITEM_ANIMATION = R.id.menu_animation;
	public static int ITEM_SHOP = R.id.menu_shop;

	public static int ITEM_FB = R.id.menu_facebook;
	public static int ITEM_INVITE = R.id.menu_invite_facebook;
	public static int ITEM_TW = R.id.menu_twitter;

	public static int ITEM_YT = 203;
	public static int ITEM_RATE = R.id.menu_rate;
	public static int ITEM_FIND_USER = R.id.menu_find_user;

	public static int ITEM_GOO = R.id.menu_googleplus;
	public static int ITEM_SUP = R.id.menu_support;
	public static int ITEM_INFO = R.id.menu_info;
	/**
	 * Mutable static strings shared across the process; reassigning one changes it for every
	 * reader.
	 */
	public static String fb = "https://www.facebook.com/exampleapp";
	public static String tw = "https://twitter.com/exampleapp";
	public static String rate = "market://details?id=com.example.app";
	public static String yt = "http://www.youtube.com/user/exampleapp";
	public static String goo = "https://plus.google.com/+ExampleApp";
	
	private int mDrawerIcon;
	private BaseAdapter mAdapter;
	private int mDrawerShadow;
	private int mDrawerOpenDesc;
	private int mDrawerCloseDesc;
	private DLItem[] mDLItems;
	/**
	 * The setter stores the array as given, with no copy, and the getter returns it the same way.
	 */
	private int[] mActionMenuItemsToHideWhenDrawerOpen;
	private String currentUser;

	public int getDrawerShadow() {
		return mDrawerShadow;
	}

	public void setDrawerShadow(int drawerShadow) {
		this.mDrawerShadow = drawerShadow;
	}

	public int[] getActionMenuItemsToHideWhenDrawerOpen() {
		return mActionMenuItemsToHideWhenDrawerOpen;
	}

	public void setActionMenuItemsToHideWhenDrawerOpen(int[] actionMenuItemsToHideWhenDrawerOpen) {
		this.mActionMenuItemsToHideWhenDrawerOpen = actionMenuItemsToHideWhenDrawerOpen;
	}

	public DLItem[] getNavItems() {
		return mDLItems;
	}

	public void setNavItems(DLItem[] navItems) {
		this.mDLItems = navItems;
	}

	public int getDrawerOpenDesc() {
		return mDrawerOpenDesc;
	}

	public void setDrawerOpenDesc(int drawerOpenDesc) {
		this.mDrawerOpenDesc = drawerOpenDesc;
	}

	public int getDrawerCloseDesc() {
		return mDrawerCloseDesc;
	}

	public void setDrawerCloseDesc(int drawerCloseDesc) {
		this.mDrawerCloseDesc = drawerCloseDesc;
	}

	public BaseAdapter getBaseAdapter() {
		return mAdapter;
	}

	public void setBaseAdapter(BaseAdapter baseAdapter) {
		this.mAdapter = baseAdapter;
	}

	public int getDrawerIcon() {
		return mDrawerIcon;
	}

	public void setDrawerIcon(int drawerIcon) {
		this.mDrawerIcon = drawerIcon;
	}

	/*
	 * A quick easy way to provide a drawer configuration based on a typical
	 * menu resource.
	 */
	public static DLActivityConfiguration getConfiguration(Context context, int menuResource) {
		Menu menu = DLMenuInflater.inflateMenu(context, menuResource);
		DLItem[] dlItems = convertMenuToDLItems(menu);
		return getConfigWithItems(context, dlItems);
	}

	/*
	 * Quickly packs a typical menu into an array of DLItems to be used in the
	 * DLAdapter of the DLActivityConfiguration.
	 */
	private static DLItem[] convertMenuToDLItems(Menu menu) {
		// Holds one DLItem per MenuItem in menu order, so array indices match menu positions.
		DLItem[] dlMenu = new DLItem[menu.size()];
		int prevGroupId = 0;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			boolean isSection = false;
			// A MenuItem whose group id differs from the previous one becomes a section, so each
			// group's first item acts as its header. prevGroupId starts at 0, so leading group-0
			// items stay plain. For example, groups 0,0,5,5,7 give item, item, section, item,
			// section.
			if (item.getGroupId() != prevGroupId) {
				prevGroupId = item.getGroupId();
				isSection = true;
			}
			DLItem dlItem;
			if (isSection)
				dlItem = DLMenuSection.create(item);
			else
				dlItem = DLMenuItem.create(item, false);
			dlMenu[i] = dlItem;
		}
		return dlMenu;
	}

	/*
	 * Set up the initial DLActivityConfiguration prefs with the given context
	 * and DLItem array.
	 */
	private static DLActivityConfiguration getConfigWithItems(Context context, DLItem[] menu) {
		DLActivityConfiguration dlActivityConfiguration = new DLActivityConfiguration();
		dlActivityConfiguration.setNavItems(menu);
		dlActivityConfiguration.setDrawerShadow(R.drawable.drawer_shadow);
		dlActivityConfiguration.setDrawerOpenDesc(R.string.drawer_open);
		dlActivityConfiguration.setDrawerCloseDesc(R.string.drawer_close);
		// The adapter gets the same DLItem objects as the configuration, which is why
		// setLoginInfo's edits appear after notifyDataSetChanged.
		dlActivityConfiguration.setBaseAdapter(new DLAdapter(context, R.layout.view_drawer_item, menu));
		dlActivityConfiguration.setDrawerIcon(R.drawable.ic_drawer);
		return dlActivityConfiguration;
	}

	/**
	 * Returns the first DLMenuItem of type ITEM_TYPE_LOGIN, or null if none; mDLItems must be set
	 * first.
	 */
	protected DLMenuItem getLoginItem() {
		DLMenuItem loginItem = null;
		for (DLItem item : mDLItems) {
			if (item.getType() == DLMenuItem.ITEM_TYPE_LOGIN && item instanceof DLMenuItem) {
				loginItem = (DLMenuItem) item;
				break;
			}
		}
		return loginItem;
	}

	public void setLoginInfo(String name, String imageUrl) {
		final DLMenuItem item = getLoginItem();
		if (item != null) {
			if (imageUrl != null) {
				item.setIcon(new ImageReference(imageUrl));
			}
			if (name != null) {
				// The label is shown in upper case, while currentUser keeps the name as given.
				item.setLabel(name.toUpperCase());
			}
		}
		// currentUser is updated even when there is no login item or the name is null; mAdapter
		// must already be set, or this call throws.
		currentUser = name;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Leaves the login icon unchanged.
	 */
	public void setLoginInfo(String name) {
		setLoginInfo(name, null);
	}

	public String getCurrentUser() {
		return currentUser;
	}
}
