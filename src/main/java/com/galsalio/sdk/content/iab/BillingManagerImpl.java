/*
 * Wraps one IabHelper behind IBillingManager as a process-wide singleton. startBillingService
 * builds the helper from the configured key and starts asynchronous setup with this object as the
 * listener; onIabSetupFinished then marks the service ready and notifies any pending setup
 * listener once. loadInventory and purchaseBundle need an existing helper: without one they only
 * start the service and do not call their listener. The hosting activity must pass activity
 * results to handleActivityResult so that purchase results arrive.
 */
package com.galsalio.sdk.content.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galsalio.android.iab.IabHelper;
import com.galsalio.android.iab.IabResult;
import com.galsalio.android.iab.Inventory;
import com.galsalio.android.iab.Purchase;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;

import java.util.List;

public class BillingManagerImpl implements IabHelper.OnIabSetupFinishedListener,IBillingManager {

	public static final String TAG = DefaultLogger.makeLogTag(BillingManagerImpl.class);
	
	private BillingConfig mConfig;
	
	
	/**
	 * true once the in-app billing setup has finished successfully
	 * by default it's set to false
	 **/
	private boolean mIsSetUp = false;
	
		
	/**
	 * Pending one-shot callback for the next setup result; it is cleared after being notified.
	 */
	private IBillingManager.ISetupListener mSetupListener;
	
	
	private IabHelper mIabHelper;
	
	private static BillingManagerImpl INSTANCE;
	
	private BillingManagerImpl(BillingConfig config){
		mConfig = config;
	}
	
	
	
	/**
	 * The config is used only when the first instance is created; later calls return that instance
	 * and ignore their argument.
	 */
	public static BillingManagerImpl getInstance(BillingConfig config) {
		if(INSTANCE == null){
			INSTANCE = new BillingManagerImpl(config);
		}
		return INSTANCE;
	}
	

	
	@Override
	public boolean isBillingServiceReady(){
		// Ready only after a helper exists and its setup reported success; stopBillingService
		// resets both.
		return (mIabHelper != null) & mIsSetUp;
	}
	
	@Override
	public void startBillingService(Activity activity,IBillingManager.ISetupListener listener) {
		mSetupListener = listener;
		startBillingService(activity);
	}
	
	@Override
	public void startBillingService(Activity activity) {
		if( ! isBillingServiceReady()) {
			// A missing key is only logged; the helper is still created with it.
			if(mConfig.getKey() == null){
				DefaultLogger.e(TAG, "Missing IAB base64 encoded public key!");
			}
			
			mIabHelper = new IabHelper(activity, mConfig.getKey());
			mIabHelper.enableDebugLogging(true);
			mIabHelper.startSetup(this);
		}
	}
	
	@Override
	public void stopBillingService() {
		if (mIabHelper != null) {
			mIabHelper.dispose();
			mIabHelper = null;
			mIsSetUp = false;
		}
	}
	
	@Override
	public void onIabSetupFinished(IabResult result) {
		DefaultLogger.d(TAG, "Setup finished.");

		if (!result.isSuccess()) {
			// Google Play Checkout is not installed, or there was a problem initializing it, or
			// Google Play Checkout is for some other reason not able to perform
			// purchases (i.e. the Google Play install flow doesn't work).
			DefaultLogger.e(TAG, "Problem setting up in-app billing: " + result);
		} else {
			// the async checker was successful
			mIsSetUp = true;
		}
		
		if (mSetupListener != null) {
			mSetupListener.onIabSetupFinished(result);
			// Cleared so that a later setup round does not notify a listener from an earlier call.
			mSetupListener = null;
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { 
        DefaultLogger.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Returning false tells the caller that billing did not consume the result, for example
        // before setup or after stop.
        if (mIabHelper == null) return false;
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True only when the installer package name starts with com.amazon; a null or any other
	 * installer gives false.
	 */
	public static boolean isAmazonStoreApp(Context context){
		PackageManager pkgManager = context.getPackageManager();
		String installerPackageName = pkgManager.getInstallerPackageName(context.getPackageName());
		
		boolean bRet = false;
		
		if(installerPackageName != null && installerPackageName.startsWith("com.amazon")){
			bRet = true;
		}else if("com.android.vending".equals(installerPackageName)){
			bRet = false;
		}
		
		
		
		return bRet;		
	}
	
	
	/**
	 * Queries the store for the given skus and passes the resulting
	 * inventory to the listener. Starts the billing service instead
	 * if it is not created yet.
	 * @param skuList
	 * @param fromActivity
	 * @param listener
	 */
	@Override
	public void loadInventory(final List<String> skuList,Activity fromActivity,final IInventoryListener listener) {
		DefaultLogger.d(TAG, "Loading Inventory ...");
		if(mIabHelper == null) {
			this.startBillingService(fromActivity);
		} else {
			try {
				// Passing true asks the helper to fetch SKU details for skuList as well as owned
				// purchases; the inventory is wrapped in GalsalioInventory before it reaches the
				// listener.
				mIabHelper.queryInventoryAsync(true, skuList,new IabHelper.QueryInventoryFinishedListener() {
					
		            @Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		            	DefaultLogger.d(TAG, "Inventory loaded with success");
		            	DefaultLogger.d(TAG,"result is "+result);
		            	
		            	listener.onInventoryLoaded(result, new GalsalioInventory(inv));		            	
					}
		        });	
			} catch (Exception e) {
	        	DefaultLogger.e(TAG, "Inventory load failed! - "+e.toString());
	        	e.printStackTrace();
				// Synchronous failures go through the same listener with an error result and a
				// null inventory, so listeners must check the result before using the inventory.
				listener.onInventoryLoaded(new IabResult(6, e.toString()), null);
	        }
		}
	}

	
	@Override
	public void  purchaseBundle(final CharBundle bundle,Activity fromActivity,final IPurchaseListener listener){
		
		
		if(mIabHelper == null){
			this.startBillingService(fromActivity);
		}else{
			try{
				//the main  activity should handle the callback
				mIabHelper.launchPurchaseFlow(fromActivity, bundle.productId,BillingConfig.IAB_RC_REQUEST,  new IabHelper.OnIabPurchaseFinishedListener() {
					private CharBundle mBundle = bundle;
					@Override
					public void onIabPurchaseFinished(IabResult res, Purchase info) {
						listener.onPurchaseComplete(mBundle,res, info);	
					}
				});
			}catch(Exception ex){
				DefaultLogger.e(TAG, "Could not initiate purchase!",ex);
				// A launch failure is reported to the pending setup listener, if there is one,
				// rather than to the purchase listener.
				if (mSetupListener != null) {
					mSetupListener.onIabSetupFinished(new IabResult(5, ex.getMessage()));
				}
			}	
		}
		
	}
	
	
	
	
}
