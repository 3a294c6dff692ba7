/*
 * Shows shop categories as pages of a ViewPager, with a TabLayout of category tabs, both built
 * from the content model's categories only when the SDK context is initialized. Tab selection is
 * handled by a DualOnTabSelectedListener given both the pager and this fragment; when the selected
 * page has no bundles left to show, a hosting activity that implements Callbacks is asked to offer
 * make-a-wish. The public methods forward to the ShopPageAdapter, which exists only after
 * onCreateView ran with an initialized context. The fragment is registered on the SDK event bus
 * only while resumed.
 */
package com.galsalio.sdk.ui.shop;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.shop.adapters.ShopPageAdapter;
import com.galsalio.sdk.utils.DualOnTabSelectedListener;

import java.util.List;

public class ShopFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

	private static final String TAG = "Galsalio.Shop";

	private ViewPager listPager;
	private TabLayout tabLayout;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {

		/**
		 * Called when the selected category has no bundles to show, and by ShopListFragment for a
		 * make-a-wish item.
		 */
		void onMakeAWish();

		/**
		 * Receives the adapter's feature bundle when a feature item is clicked in a
		 * ShopListFragment.
		 */
		void onFeatureSelected(CharBundle featured);

		/**
		 * Receives the bundle of a clicked bundle item in a ShopListFragment.
		 */
		void onBundleSelected(CharBundle bundle);

	}
	
	private ShopPageAdapter categoryAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_shop, container,
				false);

		// Without an initialized context nothing is bound and categoryAdapter stays null, so the
		// forwarding methods below must not be called in that case.
		if (GalsalioContext.isInitialized()) {

			listPager = (ViewPager) rootView.findViewById(R.id.list_pager);
			tabLayout = (TabLayout) rootView.findViewById(R.id.shop_categories);


			List<CharCategory> categories = GalsalioContext.getInstance().getContentModel().categories;

			// Set up the ViewPager with the sections adapter.
			categoryAdapter = new ShopPageAdapter(getChildFragmentManager(), categories);
			listPager.setAdapter(categoryAdapter);

			// Tabs are filled from the adapter's pages, then linked to the pager so swipes and tab
			// taps stay in step.
			tabLayout.setTabsFromPagerAdapter(categoryAdapter);
			tabLayout.setupWithViewPager(listPager);
			
		    // Set last, after setupWithViewPager, and handed both the pager and this fragment.
		    tabLayout.setOnTabSelectedListener(new DualOnTabSelectedListener(listPager, this));
		}

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the register call in onResume; keeping the two balanced limits bus delivery
		// to the resumed state.
		GalsalioContext.getInstance().getBusInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		GalsalioContext.getInstance().getBusInstance().register(this);
	}

	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private int mActivatedPosition = ListView.INVALID_POSITION;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// INVALID_POSITION means no position is active, so nothing is written.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}


	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The page fragment's filtered list has owned, unpriced and age-restricted bundles
		// removed, so an empty list sends the user to make-a-wish instead.
		if (categoryAdapter.getFragment(tab.getPosition()).getBundlesToShow().size() == 0){
			if (getActivity() instanceof Callbacks) {
				((Callbacks) getActivity()).onMakeAWish();
			}
		}
	}

	@Override
    public void onTabUnselected(TabLayout.Tab tab) {
	}
	
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}


	public void removeBundle(CharBundle bundle) {
		Log.i(TAG, "removeBundle - " + bundle);
		// Forwarded to the page adapter.
		categoryAdapter.removeBundle(bundle);		
	}

	
	public void setSelectedBundle(int i) {
		Log.i(TAG, "setSelectedBundle - " + i);
		categoryAdapter.setSelectedBundle(i);		
	}
	
	/**
	 * returns the first bundle in the list to select.
	 */
	public CharBundle selectFirstBundle(){
		// Delegates the choice to the page adapter and logs the bundle it returns.
		CharBundle ret = categoryAdapter.selectFirstBundle();
		Log.i(TAG, "selectFirstBundle - " + ret);
		return ret;
	}

	public void setSelectEnabled(boolean b) {
	}

	public void updateAgeGate() {
		Log.i(TAG, "updateAgeGate");
		// Lets the page adapter refilter its lists after the user's age changes.
		categoryAdapter.onAgeUpdated();		
	}
}
