package com.galsalio.sdk.content.iap;

/**
 * The Amazon customer the shop tracks entitlements for, and the marketplace of the account.
 */
public class UserIapData {

    private final String amazonUserId;
    private final String amazonMarketplace;

    public UserIapData(String amazonUserId, String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getAmazonMarketplace() {
        return amazonMarketplace;
    }
}
