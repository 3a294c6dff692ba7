/*
 * Lists purchased bundles from an adapter that is handed in from outside. A row tap passes the
 * row's item id, as an int, to the host activity as the bundle id.
 */
package com.galsalio.sdk.ui.settings;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.galsalio.sdk.ui.settings.adapters.ShopPurchaseAdapter;

/**
 * The purchased bundles of the shop settings screen, one row each; a tap opens that bundle.
 */
public class SettingsFragment extends ListFragment {

    public interface Callbacks {
        void onBundleSelected(int bundleId);
    }

    /**
     * Must be set before onActivityCreated runs; otherwise the list is given a null adapter.
     */
    private ShopPurchaseAdapter mShopAdapter;

    public void setShopAdapter(ShopPurchaseAdapter adapter) {
        mShopAdapter = adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mShopAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row id from the adapter is used as the bundle id; the cast keeps only the low 32
        // bits of the long.
        if (getActivity() instanceof Callbacks) ((Callbacks) getActivity()).onBundleSelected((int) id);
    }
}
