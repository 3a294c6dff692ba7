/*
 * Holds billing settings read by the billing manager: the store public key it passes to IabHelper,
 * a debug flag, and the request code used for purchase flows.
 */
package com.galsalio.sdk.content.iab;

import com.galsalio.sdk.logging.DefaultLogger;

public class BillingConfig {
	public static final int IAB_RC_REQUEST = 10001;
	public static final String TAG = DefaultLogger.makeLogTag(BillingConfig.class);
	
	
	private String mIabKey= "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	private boolean mDebug = true;
	
	
	public String getKey(){
		return mIabKey;
	}
	
	public void setKey(String key){
		mIabKey = key;
	}
	
	
	public void setDebug(boolean debug){
		mDebug = debug;
	}
	
	public boolean isDebug(){
		return mDebug;
	}
}
