/*
 * Pages through the featured bundles, which the factory always takes from the first category.
 * updateFeaturesList applies the same filter as the bundle list (not owned, has a price) but adds
 * no trailing marker. instantiateView inflates one page per position, fills it from the bundle's
 * feature, tags it with the bundle and routes its clicks through this adapter to the listener set
 * with setOnClickListener. destroyView detaches that click handler again. If inflating or casting
 * the normal layout throws, a dummy page is returned with no tag and no click handler.
 */
package com.galsalio.sdk.ui.shop.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.BundleFeature;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.ui.adapter.SimplePagerAdapter;
import com.galsalio.sdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The class to manage shop features.
 *
 */
public class ShopFeatureAdapter extends SimplePagerAdapter implements View.OnClickListener
{
	private static final String TAG = "Galsalio.Shop.Adapter[Features]";
	/**
	 * Holds the Activity as a Context; it is used only to get the layout inflater service.
	 */
	private Context mActivity;
	private List<CharBundle> mFeatures;
	private View.OnClickListener listener;
	
	public ShopFeatureAdapter(Activity activity)
	{
		mFeatures = new ArrayList<CharBundle>();
		mActivity = activity;

		activity.getResources().getDimensionPixelSize(R.dimen.galsalio_image_shop_feature_width);
		activity.getResources().getDimensionPixelSize(R.dimen.galsalio_image_shop_feature_height);
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void updateFeaturesList(List<CharBundle> features)
	{
		// Unlike removeFeatureWithId, this does not call notifyDataSetChanged; the list is
		// replaced silently.
		mFeatures.clear();
		for (CharBundle b: features) {
			if (!b.isOwned()) {
				if (!b.isMissingPrice() ) {
					mFeatures.add(b);
				}
			}
		}
	}

	public void removeFeatureWithId(int id) {
		CharBundle bundle = null;
		for (CharBundle b: mFeatures) {
			if (b.getId() == id) {
				bundle = b;
				break;
			}
		}
		
		if (bundle != null) {
			// Removing a page triggers notifyDataSetChanged so the pager drops it.
			mFeatures.remove(bundle);
			notifyDataSetChanged();
			Log.d(TAG, "removed feature with id: " + id);
		}		
	}

	@Override
	public int getCount()
	{
		return mFeatures.size();
	}
	
	public CharBundle getItemAtPosition(int position)
	{
		// The position must be within 0 to getCount()-1, or List.get throws.
		return mFeatures.get(position);
	}

	@Override
	public View instantiateView(ViewGroup container, int position)
	{
		Log.d(TAG, "instantiate item : " + position);

		View view;
		RelativeLayout l;
		final CharBundle bundle = mFeatures.get(position);
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			// The cast is inside the try, so a layout whose root is not a RelativeLayout also
			// falls back to the dummy page.
			view = l = (RelativeLayout) inflater.inflate(R.layout.view_shop_feature_item, container, false);
		}
		catch(Exception e) {
			Log.e(TAG, "Error inflating shop feature!", e);
			view = inflater.inflate(R.layout.view_shop_feature_item_dummy, container, false);
			return view;
		}
		l.setGravity( Gravity.CENTER );
		
		// A bundle without a feature still gets a page with the layout's default content, its tag
		// and the click handler.
		if (bundle == null || bundle.getFeature() == null)
		{
			Log.w(TAG, "init view " + position + " - bundle feature is null - " + bundle);
		}
		else
		{
			initView( view, bundle.getFeature() );
		}
		
		// The tag lets the click listener find the bundle behind the tapped page through
		// v.getTag().
		view.setTag(bundle);
		view.setOnClickListener(this);
		
		return view; 
	}

	private void initView(View view, BundleFeature feature)
	{
		ExtendedImageView mFeatureImage = (ExtendedImageView) view.findViewById(R.id.feature_image);
		TextView mFeatureTitle = (TextView) view.findViewById(R.id.feature_title);
		TextView mFeatureSubtitle = (TextView) view.findViewById(R.id.feature_subtitle);

		Log.i(TAG, "init view - title=" + feature.headline + " sub=" + feature.subtitle + " titlecolor=" + Integer.toHexString(feature.getHeadlineColor()) + " subtitlecolor=" + Integer.toHexString(feature.getSubtitleColor()));

		UIUtils.setText( mFeatureTitle, feature.headline, 20, 15 );

		// A null or empty subtitle hides the view with GONE, so it takes no space under the title.
		final boolean hasSubtitle = (feature.subtitle != null && feature.subtitle.length() != 0);
		if (hasSubtitle) {
			mFeatureSubtitle.setVisibility( View.VISIBLE );
			UIUtils.setText( mFeatureSubtitle, feature.subtitle, 35, 20 );
		} else {
			mFeatureSubtitle.setVisibility( View.GONE );
		}

		// A color value of 0 is treated as unset and keeps the layout's color. An
		// IllegalArgumentException from the color getters is logged, and the image is still
		// loaded.
		try
		{			
			if (feature.getHeadlineColor() != 0)
				mFeatureTitle.setTextColor(feature.getHeadlineColor());
			if (feature.getSubtitleColor() != 0)
				mFeatureSubtitle.setTextColor(feature.getSubtitleColor());	
		}
		catch(IllegalArgumentException e)
		{
			Log.w(TAG, "color not found");
		}
		
		mFeatureImage.setImageUrl(feature.image);		
	}
		
	static class FeatureViewHolder
	{
		public TextView title;
		public TextView subtitle;
		public ImageView image;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClick(v);
		}
	}

	@Override
	public void destroyView(View view)
	{
		// Clearing the handler stops a destroyed page from calling back into this adapter.
		view.setOnClickListener(null);
	}

}
