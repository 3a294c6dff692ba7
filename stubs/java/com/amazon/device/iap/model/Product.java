// Stand-in for the Amazon Appstore's in-app purchasing SDK: a product the store offers. The
// stand-in store offers none.
package com.amazon.device.iap.model;

public class Product {
}
