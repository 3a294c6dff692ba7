// Stand-in for the Amazon Appstore's in-app purchasing SDK: the kind of a purchased product.
package com.amazon.device.iap.model;

public enum ProductType {
    ENTITLED
}
