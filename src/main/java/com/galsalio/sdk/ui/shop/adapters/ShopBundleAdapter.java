/*
 * Lists the bundles the user can still buy, followed by one trailing "make a wish" row.
 * updateBundlesList keeps only bundles that are not owned and have a price, then appends a null
 * marker for the wish row, so after an update the count is the kept bundles plus one. The wish row
 * comes from a single cached view tagged WISH_TAG. Bundle rows are inflated or recycled, and are
 * laid out again only when their Integer tag differs from the bundle id.
 */
package com.galsalio.sdk.ui.shop.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.cache.extra.ImageConstants;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopBundleAdapter extends BaseAdapter
{
	private static final String TAG = "Galsalio.Shop.Adapter[Bundles]";

	private Activity mActivity;
	private List<CharBundle> mBundles;
	public static String WISH_TAG = "make_a_wish";
	private String mFreeText;
	private View makeAWishView;

	public ShopBundleAdapter(Activity activity)
	{
		mBundles = new ArrayList<CharBundle>();
		mActivity = activity;
		mFreeText = activity.getString(R.string.galsalio_shop_tablecell_forfree_text);

		activity.getResources().getDimensionPixelSize(R.dimen.galsalio_image_shop_cover_width);
		activity.getResources().getDimensionPixelSize(R.dimen.galsalio_image_shop_cover_height);
	}

	public void updateBundlesList(List<CharBundle> bundles)
	{
		Log.d(TAG, "updateBundlesList");
		mBundles.clear();
		for (CharBundle b: bundles) {
			if (!b.isOwned()) {
				if (!b.isMissingPrice() ) {
					mBundles.add( b );	
				}
			}
		}
		// The marker must stay last because getView treats position size-1 as the wish row; for
		// example, 3 kept bundles give a count of 4 and position 3 shows the wish view.
		mBundles.add(null); // last view is the Wish view
	}

	public void removeBundleWithId(int id) {
		CharBundle bundle = null;
		for (CharBundle b: mBundles) {
			// The null check skips the wish marker, so it is never removed by id.
			if (b != null && b.getId() == id) {
				bundle = b;
				break;
			}
		}
		
		if (bundle != null) {
			mBundles.remove(bundle);
			notifyDataSetChanged();
		}		
	}	

	@Override
	public int getCount()
	{
		return mBundles.size();
	}

	@Override
	public CharBundle getItem(int position)
	{
		CharBundle b = mBundles.get( position );
		if (b == null) {
			b = null; // return null for wishlist
	    }
		return b;
	}
	
	@Override
	public long getItemId(int position)
	{
		// The wish row reports id -1; bundle rows report their bundleId.
		CharBundle b = mBundles.get( position );
        if (b != null) { 
			return (long)b.bundleId;
		}
        return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// The wish row is chosen by position alone, not by a null item.
		final boolean isWishlist = ( position == mBundles.size() - 1 );

		
		if (isWishlist) {
			if (makeAWishView == null) {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				makeAWishView = inflater.inflate( R.layout.view_shop_wishlist, null );
				makeAWishView.setTag(WISH_TAG);
			}
			return makeAWishView;
		}
		
		// A recycled wish view has no bundle fields, and its String tag would make the Integer
		// cast below throw ClassCastException, so a fresh bundle row is inflated instead.
		if (view == null || view == makeAWishView) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			view = inflater.inflate( R.layout.view_shop_bundle, null );
		}

		final CharBundle bundle = mBundles.get(position);

	    Integer tag = (Integer) view.getTag();
	    // only lay out again when the recycled view shows another bundle
	    if (tag == null || tag.intValue() != bundle.bundleId) {
		    layoutView(view, bundle);
		    view.setTag(Integer.valueOf(bundle.bundleId));
		}

		return view;
	}

	protected void layoutView(View view, final CharBundle b)
	{
		final TextView title, price;
		final LoadingImageView cover, thumb;
		// Three ASCII dots in the headline become the single ellipsis character.
		final String t = (b.headline.contains("...")) ? b.headline.replace("...", "\u2026") : b.headline;
		
		title = (TextView) view.findViewById(R.id.bundle_title);
		price = (TextView) view.findViewById(R.id.bundle_price);
		cover = (LoadingImageView) view.findViewById(R.id.bundle_image);
		cover.setCustomScaleType(ImageConstants.CustomScaleType.CROP_LEFT);
		thumb = (LoadingImageView) view.findViewById(R.id.bundle_image_thumb);

		UIUtils.setText(title, t, 20, 12);
		// Free bundles show the localized free text instead of a price.
		price.setText( b.isFree() ? mFreeText : b.getPrice() );
		// INVISIBLE keeps the badge's space in the layout, so rows with and without it line up.
		view.findViewById(R.id.bundle_is_new).setVisibility( b.isNew() ? View.VISIBLE : View.INVISIBLE );

		  // Each image is cleared before its new URI is set; with the tag check in getView, this
		  // runs only when the row shows a different bundle.
		  if ( cover != null ) {
			  cover.clearImage();
			  cover.setImageUri( b.cover );			
		}
		  if ( thumb != null ) {
			  thumb.clearImage();
			  thumb.setImageUri( b.thumbnail );
		  }
	}

	
}
