/*
 * Binds CharBundle items to grid cells inflated from the resource given to the constructor. Each
 * call to getView reuses the recycled cell when there is one, clears its thumbnail, then fills in
 * the thumbnail URI and headline. A null item yields a blank cell.
 */
package com.galsalio.sdk.ui.settings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.models.CharBundle;

/**
 * Grid cells for the bundles a voucher unlocks: thumbnail and title. A bundle the content does
 * not hold shows an empty cell.
 */
public class VoucherBundleListAdapter extends ArrayAdapter<CharBundle> {

    /**
     * The layout inflated for new cells; it must hold bundle_image_thumb and bundle_title.
     */
    private final int mResource;

    public VoucherBundleListAdapter(Context context, int resource, CharBundle[] bundles) {
        super(context, resource, bundles);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is, so it still carries the previous item's content until
        // it is overwritten below.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        CharBundle bundle = getItem(position);
        LoadingImageView thumb = (LoadingImageView) view.findViewById(R.id.bundle_image_thumb);
        TextView title = (TextView) view.findViewById(R.id.bundle_title);
        // Cleared first so a recycled cell never shows the earlier bundle's picture while the new
        // one loads, or when the item is null.
        thumb.clearImage();
        if (bundle != null) {
            thumb.setImageUri(bundle.thumbnail);
            title.setText(bundle.headline);
        } else {
            // Clears the recycled title so a null item leaves no stale text.
            title.setText(null);
        }
        return view;
    }
}
