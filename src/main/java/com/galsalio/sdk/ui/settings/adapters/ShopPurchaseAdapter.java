/*
 * Feeds a list view with character bundles for the shop. updateBundlesList keeps only bundles that
 * should appear in the bundle bar for the user's age and have no fixed position, then reorders
 * them by the bundle order saved in the app-state preferences. getCount, getItem, getItemId and
 * getView all read that filtered list. updateBundlesList does not call notifyDataSetChanged, so
 * callers must do so for the view to refresh. Each row shows the bundle's headline and loads its
 * active icon URI.
 */
package com.galsalio.sdk.ui.settings.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.content.AppStatePersistence;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharCategory;

import java.util.ArrayList;
import java.util.List;

public class ShopPurchaseAdapter extends BaseAdapter {

    private static final String TAG = DefaultLogger.makeLogTag(ShopPurchaseAdapter.class);

    /**
     * App state backed by the configuration's shared preferences; here it is used only to read the
     * user's saved bundle order.
     */
    private AppStatePersistence mAppState;
    private Activity mActivity;
    /**
     * Filtered and ordered bundles behind every adapter method; it starts empty and is rebuilt on
     * each updateBundlesList call.
     */
    private List<CharBundle> mPurchases = new ArrayList<CharBundle>();

    public ShopPurchaseAdapter(Activity context) {
        DefaultLogger.i(TAG, "create");
        mActivity = context;
        GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
        mAppState = new AppStatePersistence(config.getSharedPrefs(mActivity));
    }

    public void updateBundlesList(List<CharBundle> list) {
        mPurchases.clear();
        for (CharBundle bundle : list) {
            // A bundle is skipped if it should not show in the bundle bar for the current user
            // age, or if it has a fixed position. The user age is read again for every bundle.
            if (!bundle.shouldShowInBundleBar(GalsalioContext.config().getUserAge(mActivity)) || bundle.isFixedPosition()) continue;

            mPurchases.add(bundle);
        }

        // Show bundles in the order set by the user, if there is any
        mPurchases = CharCategory.orderBundles(mPurchases, mAppState.getBundleOrder());
    }

    @Override
    public int getCount() {
        return mPurchases.size();
    }

    @Override
    public CharBundle getItem(int position) {
        CharBundle remove = mPurchases.get(position);
        return (remove == null ? null : remove);
    }

    @Override
    public long getItemId(int position) {
        CharBundle remove = mPurchases.get(position);
        // A null entry gets id -1, so getId is never called on it.
        return (remove == null ? -1 : remove.getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = mActivity.getLayoutInflater();

        // A new row is inflated on every call and convertView is ignored, so the holder stored as
        // the tag is read straight back for this row alone.
        View vi = inflater.inflate(R.layout.view_shop_purchase, null);

        PurchaseViewHolder viewHolder = new PurchaseViewHolder();

        viewHolder.title = (TextView) vi.findViewById(R.id.purchase_title);

        viewHolder.icon = (LoadingImageView) vi.findViewById(R.id.purchase_img);

        vi.setTag(viewHolder);

        PurchaseViewHolder holder = (PurchaseViewHolder) vi.getTag();

        CharBundle bundle = mPurchases.get(position);

        holder.title.setText(bundle.headline);
        holder.icon.setImageUri(bundle.iconActive);

        return vi;
    }

    /**
     * A device counts as a tablet when the size bits of screenLayout are LARGE or higher. The size
     * constants are ordered, so XLARGE also qualifies.
     */
    public static boolean isTablet(Context context) {
         return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
         >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static class PurchaseViewHolder {
        public TextView title;
        public LoadingImageView icon;
    }

}
