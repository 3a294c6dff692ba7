/*
 * Backs a recycler list of shop cells: an optional features cell at position 0, one cell per
 * bundle, and a trailing wish-list cell. Each ShopListItem's type picks the layout inflated in
 * onCreateView and the binding in onBindView. A ShopFeatureTimer owns the featured bundles and
 * calls onUpdateFeature on each change, which rebinds only position 0 so the cell shows the
 * timer's current bundle. Removing a bundle drops its cell, drops it from the featured set, and
 * removes the features cell once no featured bundles remain. Rows are found by ShopListItem id: a
 * bundle's own id, or the negated type for special cells.
 */
package com.galsalio.sdk.ui.shop.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.cache.extra.ImageConstants;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.BundleFeature;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.ui.recycler.BaseRecyclerAdapter;
import com.galsalio.sdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends BaseRecyclerAdapter<ShopListItem> {
    public static final String TAG = "Galsalio.ShopListAdapter";

    private List<ShopListItem> items;
    private String mFreeText;

    /**
     * Assigned only in the constructor, so for adapters built here the null checks below never
     * fire.
     */
    private ShopFeatureTimer featureController;

    public ShopListAdapter(Resources res)
    {
        mFreeText = res.getString(R.string.galsalio_shop_tablecell_forfree_text);
        items = new ArrayList<ShopListItem>();
        featureController = new ShopFeatureTimer(this);
    }

    public void setBundles(List<CharBundle> bundles, List<CharBundle> featuredBundles)
    {
        Log.d(TAG, "setBundles - " + bundles.size());
        // A fresh list replaces the old one, so earlier cells are discarded rather than merged,
        // and notifyDataSetChanged redraws everything.
        items = new ArrayList<ShopListItem>();

        // FEATURES TABLE CELL (if there is at least one featured bundle)
        if (featuredBundles != null && !featuredBundles.isEmpty()) {
            featureController.setBundles(featuredBundles);
            ShopListItem featureItem = new ShopListItem(ShopListItem.FEATURES);
            // The features cell must sit at index 0, because onUpdateFeature only refreshes
            // position 0 and checks that item's type.
            items.add(0, featureItem); // add one at the beginning
        }

        // BUNDLES TABLE CELL
        for (CharBundle bundle : bundles)
        {
            ShopListItem bundleItem = new ShopListItem(bundle);
            items.add(bundleItem);
        }

        // WISHLIST TABLE CELL
        ShopListItem wishListItem = new ShopListItem(ShopListItem.MAKE_A_WISH);
        items.add(wishListItem);

        notifyDataSetChanged();
    }

    public CharBundle getFeatureBundle()
    {
        return featureController == null ? null : featureController.getCurBundle();
    }

    @Override
    public View onCreateView(ViewGroup parent, int viewType, LayoutInflater inflater) {
        if (viewType == ShopListItem.MAKE_A_WISH) {
            return inflater.inflate(R.layout.view_shop_wishlist, parent, false);
        } else if (viewType == ShopListItem.FEATURES) {
            return inflater.inflate(R.layout.view_shop_feature_item, parent, false);
        } else {
            return inflater.inflate(R.layout.view_shop_bundle, parent, false);
        }
    }

    @Override
    public void onBindView(View view, ShopListItem item, int position) {
        Log.d(TAG, "onBindView - " + position + "  ---  " + item.type);
        // Wish-list cells get no per-item binding; only bundle and features cells carry data.
        if (item.type == ShopListItem.BUNDLE) {
            layoutView(view, item.bundle);
        } else if (item.type == ShopListItem.FEATURES) {
            // Binding reads the timer's current bundle, so each rebind triggered by
            // onUpdateFeature shows whichever featured bundle the timer has moved to.
            layoutFeature(view, featureController.getCurBundle().getFeature());
        }
    }

    protected void layoutView(View itemView, CharBundle bundle) {
        Log.d(TAG, "layoutView - " + bundle.headline);
        // Three-dot sequences become the single ellipsis character, so "Wait..." is shown as
        // "Wait…".
        final String headline = (bundle.headline.contains("...")) ? bundle.headline.replace("...", "…") : bundle.headline;

        TextView title = (TextView) itemView.findViewById(R.id.bundle_title);
        TextView price = (TextView) itemView.findViewById(R.id.bundle_price);
        LoadingImageView imgCover = (LoadingImageView) itemView.findViewById(R.id.bundle_image);
        imgCover.setCustomScaleType(ImageConstants.CustomScaleType.CROP_LEFT);
        LoadingImageView imgThumb = (LoadingImageView) itemView.findViewById(R.id.bundle_image_thumb);

        UIUtils.setText(title, headline, 20, 12);

        price.setText(bundle.isFree() ? mFreeText : bundle.getPrice());

        View viewNew = itemView.findViewById(R.id.bundle_is_new);
        viewNew.setVisibility(bundle.isNew() ? View.VISIBLE : View.INVISIBLE);

        if (imgCover != null) {
            imgCover.clearImage();
            imgCover.setImageUri(bundle.cover);
        }
        if (imgThumb != null) {
            imgThumb.clearImage();
            imgThumb.setImageUri(bundle.thumbnail);
        }
    }

    private void layoutFeature(View view, BundleFeature feature) {
        Log.d(TAG, "layoutFeature - " + feature.headline);
        ExtendedImageView mFeatureImage;
        TextView mFeatureTitle;
        TextView mFeatureSubtitle;
        mFeatureImage = (ExtendedImageView) view.findViewById(R.id.feature_image);
        mFeatureTitle = (TextView) view.findViewById(R.id.feature_title);
        mFeatureSubtitle = (TextView) view.findViewById(R.id.feature_subtitle);

        UIUtils.setText(mFeatureTitle, feature.headline, 20, 15);
        // A null or empty subtitle hides the view with GONE so it takes no space; otherwise it is
        // made visible again, since a recycled view may still be GONE from an earlier bind.
        if (feature.subtitle == null || feature.subtitle.length() == 0)
        {
            mFeatureSubtitle.setVisibility(View.GONE);
        }
        else
        {
            mFeatureSubtitle.setVisibility(View.VISIBLE);
            UIUtils.setText(mFeatureSubtitle, feature.subtitle, 35, 20);
        }

        try
        {
            // Color.TRANSPARENT counts as no color set, leaving the layout's own text color in
            // place.
            if (feature.getHeadlineColor() != Color.TRANSPARENT)
            {
                mFeatureTitle.setTextColor(feature.getHeadlineColor());
            }
            if (feature.getSubtitleColor() != Color.TRANSPARENT)
            {
                mFeatureSubtitle.setTextColor(feature.getSubtitleColor());
            }
        }
        catch (IllegalArgumentException e)
        {
        }

        // If a color getter throws IllegalArgumentException, the remaining color steps are
        // skipped, but the image is still loaded here.
        mFeatureImage.setImageUrl(feature.image);
    }

    @Override
    public int getListItemCount() {
        return items.size();
    }

    @Override
    public List<ShopListItem> getItems() {
        return items;
    }

    @Override
    public ShopListItem getItemAtPos(int itemPos) {
        return items.get(itemPos);
    }

    @Override
    public ShopListItem getItemById(Object idObj) {
        // The id must be an Integer or the cast throws ClassCastException; comparing it with the
        // int from getId unboxes it, so values are compared.
        Integer id = (Integer) idObj;
        for (ShopListItem item: items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getItemPosition(ShopListItem item) {
        return items.indexOf(item);
    }

    @Override
    public Object getItemIdObj(ShopListItem item) {
        return item.getId();
    }

    @Override
    protected int getListItemViewType(int position) {
        // Used for creating different kind of views for items
        return items.get(position).type;
    }

    public void removeBundle(int bundleId)
    {
        // The bundle's own cell goes first; the timer then drops it from the featured list, which
        // may refresh or stop the feature cell.
        removeItemById(bundleId);
        if (featureController != null)
        {
            featureController.removeBundle(bundleId);
            if (featureController.isEmpty())
            {
                // A features cell's id depends only on its type, so a throwaway item yields the id
                // to remove.
                int featureViewId = new ShopListItem(ShopListItem.FEATURES).getId();
                removeItemById(featureViewId);
            }
        }
    }

    private void removeItemById(int id)
    {
        ShopListItem item = getItemById(id);
        if (item != null)
        {
            int position = getItemPosition(item);
            items.remove(position);
            // Notifying just this position lets the list update that single row rather than
            // redrawing everything.
            notifyItemRemoved(position);
        }
    }

    public void onUpdateFeature()
    {
        // Refreshes only while the first cell is the features cell; after that cell is removed,
        // timer callbacks change nothing.
        if (items != null && !items.isEmpty() && items.get(0).type == ShopListItem.FEATURES)
        {
            Log.d(TAG, "onUpdateFeature");
            notifyItemChanged(0);
        }
    }
}
