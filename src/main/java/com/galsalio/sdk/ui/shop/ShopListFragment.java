/*
 * Lists the purchasable bundles and featured bundles of one shop category in a vertical
 * RecyclerView through a ShopListAdapter. Both lists keep only bundles that are not owned, have a
 * price and suit the stored user age. The adapter is made in onCreate, onCreateView reads the user
 * age and attaches the adapter, and onStart feeds both filtered lists and reapplies any bundle id
 * selected earlier. Item clicks mark the item selected and are passed by item type to the hosting
 * activity when it implements ShopFragment.Callbacks.
 */
package com.galsalio.sdk.ui.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.recycler.IListItemClickListener;
import com.galsalio.sdk.ui.shop.adapters.ShopListAdapter;
import com.galsalio.sdk.ui.shop.adapters.ShopListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the bundles of one shop category. Uses RecyclerView and a Adapter.
 */
public class ShopListFragment extends BaseFragment implements IListItemClickListener<ShopListItem> {

	public static final String TAG = "Galsalio.ShopListFragment";

	public static ShopListFragment newFragment(int categoryId) {
		Log.d(TAG, "newFragment - " + categoryId);
		ShopListFragment f = new ShopListFragment();
		Bundle b = new Bundle();
		// Stored as an argument; getCategory uses it as an index into the categories list.
		b.putInt("categoryId", categoryId);
		f.setArguments(b);

		return f;

	}

    private RecyclerView listView;
    private ShopListAdapter adapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Made in onCreate, so removeBundle and setSelectedBundle can reach it before any view
        // exists.
        adapter = new ShopListAdapter(getResources());
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_list, container, false);
        listView = (RecyclerView) view.findViewById(R.id.bundles_list);
		if (GalsalioContext.isInitialized()) {
			// Read here so the filters in onStart use the current age.
			userAge = GalsalioContext.config().getUserAge(getActivity());
            listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            listView.setAdapter(adapter);
			// Re-apply previous scroll position if forced restart of fragment occurs
			if (savedInstanceState != null) {
				// -1 means no saved position; a saved -1 from a list with no visible item is
				// skipped as well.
				int position = savedInstanceState.getInt("scroll", -1);
				if (position >= 0) {
                    listView.scrollToPosition(position);
				}
			}
            adapter.setOnItemClickListener(this);
		}
        return view;
	}

    @Override
    public void onStart() {
        // Each getter call builds a fresh filtered list; both are null only when the context is
        // not initialized.
        if (getBundlesToShow() != null && getFeaturesToShow() != null) {
            adapter.setBundles(getBundlesToShow(), getFeaturesToShow());
            // Applies a selection that setSelectedBundle stored before the bundles were loaded.
            if(selectedBundleId >= 0) {
                adapter.selectItemById(selectedBundleId);
            }
        }
        super.onStart();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Remember current scroll state
		if (listView != null && listView.getLayoutManager() != null) {
            // The cast relies on the LinearLayoutManager set in onCreateView; when the context was
            // not initialized no manager is set and the check skips saving.
            LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
			int currentPosition = layoutManager.findFirstVisibleItemPosition();
			outState.putInt("scroll", currentPosition);
		}
		super.onSaveInstanceState(outState);
	}

	private int getCategoryId() {
		// Falls back to 0 when the argument is missing.
		return getArguments().getInt("categoryId", 0);
	}

	private CharCategory getCategory() {
		// List.get throws for an index past the end of the categories list.
		return GalsalioContext.isInitialized() ? GalsalioContext.getInstance().getContentModel().categories.get(getCategoryId()) : null;
	}

	private int userAge;
	
	/**
	 * Filters and returns bundles this list should show.
	 * This removed all bundles with no price.
	 * Also removed bundles already owned by user or not available for the user's age.
	 */
	public List<CharBundle> getBundlesToShow() {
		if (getCategory() == null)
			return null;

		// For example, a category of 5 bundles with one owned and one unavailable for userAge
		// yields 3.
		List<CharBundle> list = getCategory().getAllBundles();
		List<CharBundle> purchasable = new ArrayList<CharBundle>();

		for (CharBundle bundle : list){
			if (!bundle.isOwned() && !bundle.isMissingPrice()&& bundle.isAvailableForAge(userAge) ){
				purchasable.add(bundle);	
			}
		}

		return purchasable;
	}
	
	private List<CharBundle> getFeaturesToShow(){
		if (getCategory() == null)
			return null;

		// Same filter as getBundlesToShow, applied to the featured bundles.
		List<CharBundle> list = getCategory().getFeaturedBundles();
		List<CharBundle> purchasable = new ArrayList<CharBundle>();

		for (CharBundle bundle : list){
			if (!bundle.isOwned() && !bundle.isMissingPrice() && bundle.isAvailableForAge(userAge)){
				purchasable.add(bundle);	
			}
		}

		return purchasable;
		
	}

    /**
     * Holds a bundle id, not a list position; -1 means none.
     */
    private int selectedBundleId = -1;

	/**
	 * Will remove bundle from this list
	 */
	public void removeBundle(CharBundle bundle) {
        if(adapter != null) {
            // The adapter removes by id, so an equal bundle object is not needed.
            adapter.removeBundle(bundle.getId());
        }
	}

	/**
	 * Will set the selected state to the given bundle
	 * @param i bundle id to mark as selected in this list
	 */
	public void setSelectedBundle(int i) {
		Log.d(TAG, "setSelectedBundle - " + i + "  --  " + adapter);
        // Kept even while the adapter is null so onStart can apply it later.
        selectedBundleId = i;
        if(adapter != null) {
            adapter.selectItemById(i);
        }
	}

	public void onAgeUpdated() {
		Log.d(TAG, "onAgeUpdated");
		// Skipped before onCreate or while detached; otherwise the age is reread and both lists
		// rebuilt.
		if (adapter != null && getActivity() != null) {
			userAge = GalsalioContext.config().getUserAge(getActivity());
			adapter.setBundles(getBundlesToShow(), getFeaturesToShow());
		}
	}

    @Override
    public void onItemClicked(ShopListItem item) {
        // Selection is marked before the callback and even when no listener exists.
        adapter.selectItem(item);
        if(getListener() != null) {
            // item types: 0 = bundle, 1 = make a wish, 2 = feature
            if(item.type == 0) {
                getListener().onBundleSelected(item.bundle);
            } else if(item.type == 1) {
                getListener().onMakeAWish();
            } else if(item.type == 2) {
                // A feature item passes the adapter's feature bundle rather than item.bundle.
                getListener().onFeatureSelected(adapter.getFeatureBundle());
            }
        }
    }

    private ShopFragment.Callbacks getListener() {
        // Null when no activity is attached or it does not implement the callbacks.
        return getActivity() instanceof ShopFragment.Callbacks ? ((ShopFragment.Callbacks) getActivity()) : null;
    }
}
