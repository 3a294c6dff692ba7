/*
 * Adapts the helper library's Inventory to the IInventory interface by forwarding every call
 * unchanged to the wrapped instance. BillingManagerImpl wraps each loaded inventory in it, so
 * listeners only see IInventory; the wrapped inventory is set only in the constructor.
 */
package com.galsalio.sdk.content.iab;

import com.galsalio.android.iab.Inventory;
import com.galsalio.android.iab.Purchase;
import com.galsalio.android.iab.SkuDetails;
import com.galsalio.sdk.logging.DefaultLogger;

public class GalsalioInventory implements IInventory {

	
	public static final String TAG = DefaultLogger.makeLogTag(GalsalioInventory.class);
	
	private Inventory mInventory;
	
	public GalsalioInventory(Inventory inventory){
		mInventory = inventory;
	}
	
	@Override
	public SkuDetails getSkuDetails(String sku) {	
		return mInventory.getSkuDetails(sku);
	}

	@Override
	public Purchase getPurchase(String sku) {
		return mInventory.getPurchase(sku);	
	}

	@Override
	public boolean hasPurchase(String sku) {
		return mInventory.hasPurchase(sku);
	}

	@Override
	public boolean hasDetails(String sku) {
		return mInventory.hasDetails(sku);
	}

	@Override
	public void erasePurchase(String sku) {
		mInventory.erasePurchase(sku);		
	}

}
