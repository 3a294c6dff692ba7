package com.galsalio.sdk.ui.shop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.ui.video.views.VideoCategoryTab;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab adapter for categories. Every inflated tab is kept in views so that selection can be
 * switched on the tabs directly, without rebinding them.
 */
public class ShopCategoryAdapter extends BaseAdapter implements View.OnClickListener
{
	private final static String TAG = "Galsalio.ShopCategoryAdapter";
	private List<CharCategory> categories;
	private CharCategory selectedCategory;
	private List<View> views;
	private LayoutInflater inflater;
	private ShopCategoryListener listener;
	
	public interface ShopCategoryListener {
		public void onCategorySelected(CharCategory cat);
	}
	
	public ShopCategoryAdapter(Context context)
	{
		this.inflater  = LayoutInflater.from(context);
		views = new ArrayList<View>();
	}
	
	public void setListener(ShopCategoryListener l) {
		this.listener = l;
	}	
	
	public void setCategories(List<CharCategory> categories)
	{
		this.categories = categories;
	}
	
	public void setSelectedCategory(CharCategory category)
	{
		// Reselecting the same category instance does nothing.
		if (category == selectedCategory)
			return;
		
		this.selectedCategory = category;
		
		if (views != null) {
			for (View view : views) {
				// Tags hold the category object and are compared by identity.
				view.setSelected(view.getTag() == category);
			}
		}
	}

	/**
	 * 	@returns The number of categories for which this adapter hold values for.
	 */
	@Override
	public int getCount()
	{
		return this.categories == null ? 0 : this.categories.size();
	}


	@Override
	public Object getItem(int pos)
	{
		return this.categories == null ? null : this.categories.get(pos);
	}


	@Override
	public long getItemId(int pos)
	{
		return pos;
	}


	/**
	 * 	@returns A view with the content of the CharCategory in the adapters category list.
	 * @param pos The position in the list of the CharCategory object to get the view for. 
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		View view;

		if (convertView == null)
		{
			view = inflater.inflate(R.layout.view_shop_category_tabbtn, parent, false);
			// New tabs are tracked here so that later selection changes reach them.
			view.setOnClickListener(this);
			views.add(view);
		}
		else
			view = convertView;
		
		populateView(view, categories.get(pos));
			
		return view;
	}
	
	
	private void populateView(View view, CharCategory category)
	{
		VideoCategoryTab btn = (VideoCategoryTab)view.findViewById(R.id.category_btn);
		btn.setText(category.name);
		view.setTag(category);
		
		// Selection follows the bound category, so recycled tabs are cleared as well.
		view.setSelected(category == selectedCategory);
	}


	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick - " + v + " / " + v.isSelected() + " listener=" + listener);
		// Tapping the already selected tab does nothing. Otherwise exactly one tab is left
		// selected and the listener receives its category.
		if (!v.isSelected()) {
			for (View view : views) {
				view.setSelected(view == v);
			}
			selectedCategory = (CharCategory)v.getTag();
			if (this.listener != null) {
				this.listener.onCategorySelected(selectedCategory);
			}
		}
	}
}
