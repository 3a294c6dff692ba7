/*
 * Builds the adapters for the shop's feature pager, bundle list and category tabs from one content
 * model, and keeps them showing the same category. The constructor gives the categories to the tab
 * adapter, then selects the remembered category or else the first one. switchToCategory refills
 * the bundle list from the chosen category and the feature pager from the first category. The
 * static currentCategory outlives any single factory, so a new factory reopens on the last
 * category chosen.
 */
package com.galsalio.sdk.ui.shop.adapters;

import android.app.Activity;

import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.models.ContentJSONModel;

import java.util.List;

public class ShopAdapterFactory 
{
	private static final String TAG = "Galsalio.Shop.Adapter";
	
	private ShopFeatureAdapter mFeaturesAdapter;
	private ShopBundleAdapter mBundlesAdapter;
	private ShopCategoryAdapter mCategoryAdapter;
	private CharCategory mSelectedCategory;
	private ContentJSONModel model;
	/**
	 * Shared by every factory and written by each switchToCategory; until then it is null and the
	 * constructor falls back to the first category.
	 */
	public static CharCategory currentCategory = null;
	
	public ShopAdapterFactory(Activity activity, ContentJSONModel model) {
		this.mFeaturesAdapter = new ShopFeatureAdapter(activity);
		this.mBundlesAdapter = new ShopBundleAdapter(activity);
		this.mCategoryAdapter = new ShopCategoryAdapter(activity);		
		this.model = model;
		
		mCategoryAdapter.setCategories(model.categories);
		// With nothing remembered, model.categories must be non-empty, or get(0) throws
		// IndexOutOfBoundsException.
		CharCategory selectedCategory = currentCategory == null ? model.categories.get(0) : currentCategory;
		switchToCategory( selectedCategory );
	}
	
	public void switchToCategory(CharCategory category) {
		Log.d(TAG, "Loading Category [" + category.getName() + "]");
		mCategoryAdapter.setSelectedCategory(category);
		List<CharBundle> bundles = category.getAllBundles();
		
		mBundlesAdapter.updateBundlesList(bundles);
		mBundlesAdapter.notifyDataSetChanged();
		
		// features always come from the first category
		mFeaturesAdapter.updateFeaturesList(model.categories.get(0).getFeaturedBundles());
		currentCategory = category;
		mSelectedCategory = category;
	}
	
	public void refresh() {
		// Expects a prior switchToCategory to have set currentCategory; with null,
		// category.getName() throws.
		switchToCategory(currentCategory);
	}

	public void removeBundle(int id) {
		if (mFeaturesAdapter != null) 
			mFeaturesAdapter.removeFeatureWithId(id);
		if (mBundlesAdapter != null) 
			mBundlesAdapter.removeBundleWithId(id);		
	}
	
	public ShopFeatureAdapter getFeaturesAdapter() {
		return mFeaturesAdapter;
	}
	
	public ShopBundleAdapter getBundlesAdapter() {
		return mBundlesAdapter;
	}
	
	public ShopCategoryAdapter getCategoryAdapter() {
		return mCategoryAdapter;
	}
	
	public void setBundlesAdapter(ShopBundleAdapter adapter) {
		mBundlesAdapter = adapter;
		// A replacement adapter is filled from the category last switched to, so it matches what
		// the tabs show.
		if (mSelectedCategory != null)
			mBundlesAdapter.updateBundlesList(mSelectedCategory.getAllBundles());
	}

}
