/*
 * Declares in-app billing operations and their callbacks. The billing service is started with an
 * Activity, optionally reporting setup through SetupListener, and later stopped. Inventory for a
 * list of SKUs arrives through InventoryListener. Buying a CharBundle reports through
 * PurchaseListener. Activity results go to handleActivityResult, and isBillingServiceReady reports
 * readiness.
 */
package com.galsalio.sdk.content.iab;

import android.app.Activity;
import android.content.Intent;

import com.galsalio.android.iab.IabResult;
import com.galsalio.android.iab.Purchase;
import com.galsalio.sdk.models.CharBundle;

import java.util.List;

public interface BillingManager {
	
	public interface PurchaseListener {
		void onPurchaseComplete(CharBundle bundle, IabResult result, Purchase purchase);
	}
	
	public interface InventoryListener {
		void onInventoryLoaded(IabResult result, IInventory inventory);
	};
	
	public interface SetupListener {
		void onIabSetupFinished(IabResult result);
	}
	
	public void startBillingService(Activity activity, SetupListener listener);
	public void startBillingService(Activity activity);
	
	public void stopBillingService();
	
	public void loadInventory(List<String> skuList, Activity activity, InventoryListener listener);
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	public void purchaseBundle(CharBundle bundle, Activity activity, PurchaseListener listener);
	
	public boolean isBillingServiceReady();
}
