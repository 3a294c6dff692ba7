/*
 * Applies store information to content bundles and writes it to a ContentDatabase opened in the
 * constructor. mergeGooglePlayData goes through the model's bundles and skips free ones. It marks
 * purchased bundles and copies price, currency, micros and title from the SKU details, then writes
 * every processed bundle in one updateStoreData call. The single-bundle methods set a flag and
 * write through updateBundle. After dispose, mDatabase is null, so any later call that reaches the
 * database throws NullPointerException.
 */
package com.galsalio.sdk.content;

import android.content.Context;

import com.galsalio.android.iab.Purchase;
import com.galsalio.android.iab.SkuDetails;
import com.galsalio.sdk.content.db.ContentDatabase;
import com.galsalio.sdk.content.iab.IInventory;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ContentJSONModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentUpdateManager 
{
    public static final String TAG = DefaultLogger.makeLogTag(ContentUpdateManager.class);

    private ContentDatabase mDatabase;

    public ContentUpdateManager(Context context) 
    {
        mDatabase = new ContentDatabase(context);
    }

    public void dispose()
    {
        if (mDatabase != null) 
        {
            mDatabase.destroy();
            mDatabase = null;
        }
    }
    
    /**
     * Loads all the inventory that is available with google play
     * @param model the base content models to load
     * @param inventory google inventory for all the items that is available
     */
    public boolean mergeGooglePlayData(ContentJSONModel model, IInventory inventory)
    {
        DefaultLogger.d(TAG, "mergeGooglePlayData");

        // Returns false without touching the database when the model has no bundle list.
        if(model.bundles == null) {
            return false;
        }

        List<CharBundle> freeBundles = new ArrayList<CharBundle>();

        for(CharBundle bundle : model.bundles) {
	        // not a paid bundle
    	    if(bundle.isFree()){
        	    continue;
        	}

	        // Both lookups use productId and may return null when the inventory has no entry for
	        // it.
	        Purchase purchase = inventory.getPurchase(bundle.productId);
    	    SkuDetails detail = inventory.getSkuDetails(bundle.productId);

        	DefaultLogger.d(TAG, "Merge detail=" + detail + " purchase=" + purchase + " bundle=" + bundle);

	        if(purchase != null)
    	    {
	            // this bundle has been purchased
	            bundle.getStoreData().setPurchased(true);
	        }

	        if(detail != null && !bundle.free) 
        	{
	            try
    	        {
	                bundle.getStoreData().price = detail.getPrice();

	                // optString gives an empty string for a missing key. If parsing fails, the
	                // price stays set and the other fields keep their old values.
	                JSONObject productJson = new JSONObject(detail.getJson());
	                bundle.getStoreData().price_currency = productJson.optString("price_currency_code");
	                bundle.getStoreData().price_micro = productJson.optString("price_amount_micros");
	                bundle.getStoreData().name = productJson.optString("title");
	            }
	            catch (JSONException e)
	            {
	                DefaultLogger.e(TAG, "Error parsing ProductDetail Json");
	            }
	        }
        	// Every bundle that is not free is added, whether or not a purchase or SKU detail was
        	// found.
        	freeBundles.add(bundle);
        }

        // Returns the database's own success result for the batch write.
        boolean ok = mDatabase.updateStoreData(freeBundles);
        return ok;
}

    public void markBundleAsPurchased(CharBundle bundle)
    {
        DefaultLogger.d(TAG, "markBundleAsPurchased - " + bundle.headline);
        bundle.getStoreData().setPurchased(true);
        updateBundle(bundle);
    }
    
    public void markBundleAsSeen(CharBundle bundle)
    {
        bundle.getStoreData().setSeen(true);
        updateBundle(bundle);
    }

    public void updateBundle(CharBundle bundle)
    {
        // Writes only this bundle's store data; the result is logged, not returned.
        boolean success = mDatabase.updateStoreData(bundle);

        DefaultLogger.i(TAG, "updateBundle success=" + success);
    }
}
