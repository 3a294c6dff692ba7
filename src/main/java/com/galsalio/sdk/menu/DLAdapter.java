/*
 * Renders drawer entries in a ListView and picks a layout from each DLItem's type: 0 is a section
 * header, 1 a plain item, 2 a link and 3 a login. Inflated views carry a holder in their tag so
 * recycled rows skip findViewById. Reporting the type as the view type keeps each recycled row
 * matched to its own layout and holder class.
 */
package com.galsalio.sdk.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalio.sdk.R;

/*
 * Custom ArrayAdapter for items in the Drawer
 */
public class DLAdapter extends ArrayAdapter<DLItem> {
	/**
	 * Must be larger than any type getItemViewType returns, since ListView requires view types
	 * from 0 to count minus 1; types 0 to 3 fit.
	 */
	private final int VIEW_TYPES = 4;
	private LayoutInflater mInflater;

	public DLAdapter(Context context, int textViewResourceId, DLItem[] objects) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DLItem menuItem = getItem(position);

		// type 0 is a section header
		if (menuItem.getType() == 0) {
			return getSectionView(convertView, parent, menuItem);
		} else {
			return getItemView(convertView, parent, menuItem);
		}
	}

	public View getItemView(View convertView, ViewGroup parentView, DLItem drawerMenuItem) {
		DLMenuItem menuItem = (DLMenuItem) drawerMenuItem;
		DLMenuItemHolder menuItemHolder = null;
		if (convertView == null) {
			int layout = 0;
			// types: 1 normal item, 2 link, 3 login
			if (menuItem.getType() == 1) {
				layout = R.layout.view_drawer_item;
			} else if (menuItem.getType() == 2) {
				layout = R.layout.view_drawer_links;
			} else if (menuItem.getType() == 3) {
				layout = R.layout.view_drawer_login;
			} else {
				// Types outside 1 to 3 are rejected only when a new row is inflated.
				throw new IllegalArgumentException("Unsupported menu item type");
			}
			convertView = mInflater.inflate(layout, parentView, false);
			TextView labelView = (TextView) convertView.findViewById(R.id.dlm_item_label);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.dlm_item_icon);
			menuItemHolder = new DLMenuItemHolder();
			menuItemHolder.mLabelView = labelView;
			menuItemHolder.mIconView = iconView;
			convertView.setTag(menuItemHolder);
		}

		// Set only when the row was just inflated; a recycled row's holder comes from its tag,
		// which is of this class because rows are recycled by view type.
		if (menuItemHolder == null) {
			menuItemHolder = (DLMenuItemHolder) convertView.getTag();
		}

		menuItemHolder.mLabelView.setText(menuItem.getLabel());
		// The item fills its own icon view; how it does so depends on DLMenuItem.
		menuItem.populateIconView(menuItemHolder.mIconView);

		if (menuItem.getType() == 3) {
		}

		return convertView;
	}

	public View getSectionView(View convertView, ViewGroup parentView, DLItem drawerSectionItem) {
		DLMenuSection menuSection = (DLMenuSection) drawerSectionItem;
		DLMenuSectionHolder menuSectionHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_drawer_section, parentView, false);
			TextView labelView = (TextView) convertView.findViewById(R.id.dlm_section_label);
			menuSectionHolder = new DLMenuSectionHolder();
			menuSectionHolder.mLabelView = labelView;
			convertView.setTag(menuSectionHolder);
		}

		if (menuSectionHolder == null) {
			menuSectionHolder = (DLMenuSectionHolder) convertView.getTag();
		}

		// Section rows show only a label, and no icon view is looked up.
		menuSectionHolder.mLabelView.setText(menuSection.getLabel());
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows whose item reports not enabled cannot be selected.
		return getItem(position).isEnabled();
	}

	private static class DLMenuItemHolder {
		private TextView mLabelView;
		private ImageView mIconView;
	}

	private static class DLMenuSectionHolder {
		private TextView mLabelView;
	}
}
