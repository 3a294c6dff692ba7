/*
 * Defines the SDK's billing contract: starting and stopping the store connection, forwarding
 * activity results, loading inventory and launching purchases. Results arrive asynchronously
 * through the three nested listeners. The setup listener receives the outcome of
 * startBillingService, the inventory listener receives a result with an IInventory, and the
 * purchase listener receives the bundle together with the store result and purchase.
 */
package com.galsalio.sdk.content.iab;

import android.app.Activity;
import android.content.Intent;

import com.galsalio.android.iab.IabResult;
import com.galsalio.android.iab.Purchase;
import com.galsalio.sdk.models.CharBundle;

import java.util.List;

public interface IBillingManager {
	
	public interface ISetupListener {
		void onIabSetupFinished(IabResult result);
	}
	
	public interface IInventoryListener {
		void onInventoryLoaded(IabResult result, IInventory inv);
	}
	
	public interface IPurchaseListener {
		void onPurchaseComplete(CharBundle bundle, IabResult result,Purchase purchase);
	}

	public abstract boolean isBillingServiceReady();

	public abstract void startBillingService(Activity activity, ISetupListener listener);

	public abstract void startBillingService(Activity activity);

	public abstract void stopBillingService();

	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Queries the store for the given skus and passes the resulting
	 * inventory to the listener.
	 * @param skuList
	 * @param fromActivity
	 * @param listener
	 */
	public abstract void loadInventory(final List<String> skuList,Activity fromActivity,final IInventoryListener listener);

	public abstract void purchaseBundle(CharBundle bundle,Activity fromActivity,IPurchaseListener listener);

}
