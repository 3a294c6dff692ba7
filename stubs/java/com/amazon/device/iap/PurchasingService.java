// Stand-in for the Amazon Appstore's in-app purchasing service (a billing service is not rebuilt
// here). It answers unpaid: there is no store behind it, so it grants nothing and no purchase
// completes; only a receipt a test builds itself reaches the app's receipt handling.
package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;

public final class PurchasingService {

    private PurchasingService() {
    }

    /** Tells the store a receipt was handled; with no store there is nobody to tell. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
