/*
 * Per-SKU view of a loaded store inventory: details and owned purchases can be queried, and
 * purchases can be removed from it.
 */
package com.galsalio.sdk.content.iab;

import com.galsalio.android.iab.Purchase;
import com.galsalio.android.iab.SkuDetails;

public interface IInventory {
	
	SkuDetails getSkuDetails(String sku);
	
	Purchase getPurchase(String sku);
	
	boolean hasPurchase(String sku);
	
	boolean hasDetails(String sku);
	
	void erasePurchase(String sku);
	
}
