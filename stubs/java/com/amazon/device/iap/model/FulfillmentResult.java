// Stand-in for the Amazon Appstore's in-app purchasing SDK: how the app handled a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
