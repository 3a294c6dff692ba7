// Stand-in for the Amazon Appstore's in-app purchasing SDK: the store's customer.
package com.amazon.device.iap.model;

public class UserData {

    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
