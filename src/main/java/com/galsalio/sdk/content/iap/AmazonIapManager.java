package com.galsalio.sdk.content.iap;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Map;
import java.util.Set;

/**
 * Shop manager for devices using the Amazon Appstore billing service.
 *
 */
public class AmazonIapManager {

    private static final String TAG = "AmazonIAPManager";

    private final Activity activity;
    private final EntitlementsDataSource dataSource;

    private UserIapData userIapData;
    private boolean level2ProductAvailable;

    public AmazonIapManager(Activity activity) {
        this.activity = activity;

        // Create the activity's data source
        dataSource = new EntitlementsDataSource(activity.getApplicationContext());
    }

    /**
     * Update the shop with the currently logged in user ID.
     *
     * If the input user ID is the same as the currently retained user ID, we move on.
     *
     * If the input user ID is null, it means we don't have a logged in user, and any retained
     * user data is cleared.
     *
     * If the input is not null, we retain the user ID to use for tracking entitlements.
     *
     * @param newAmazonUserId User ID retrieved from the current customer's Amazon account on the
     *      device if available, null otherwise.
     * @param newAmazonMarketplace Marketplace retrieved from the current customer's Amazon account
     *      on the device, if available.
     */
    public void setAmazonUserId(String newAmazonUserId, String newAmazonMarketplace) {
        if (newAmazonUserId == null) {

            // Customer is not currently logged in.
            if (userIapData != null) {
                // We previously had a customer, forget it.
                userIapData = null;
            }
        } else if (userIapData == null || !newAmazonUserId.equals(userIapData.getAmazonUserId())) {

            // This is a new user, create new user data.
            userIapData = new UserIapData(newAmazonUserId, newAmazonMarketplace);
        }
    }

    public void enablePurchaseForSkus(Map<String, Product> productData) {
    }

    public void disablePurchaseForSkus(Set<String> unavailableSkus) {
    }

    /**
     * Handles purchase responses from Amazon Appstore.
     *
     * @param requestId Request Id associated with the purchase request.
     * @param receipt The purchase receipt.
     * @param userData User data associated with the purchase.
     */
    public void handleReceipt(String requestId, Receipt receipt, UserData userData) {

        // Determine the product type for this receipt and handle the purchase.
        switch (receipt.getProductType()) {
            case ENTITLED:
                handleEntitlementPurchase(receipt, userData);
                break;
            default:
                break;
        }
    }

    public void purchaseFailed(String sku) {
        Toast.makeText(activity, "Purchase failed!", Toast.LENGTH_LONG).show();
    }

    public UserIapData getUserIapData() {
        return userIapData;
    }

    public boolean isLevel2ProductAvailable() {
        return level2ProductAvailable;
    }

    public void setLevel2ProductAvailable(boolean level2ProductAvailable) {
        this.level2ProductAvailable = level2ProductAvailable;
    }

    public void disableAllPurchases() {
    }

    public void refreshLevel2Availability() {
    }

    public void deactivate() {
        dataSource.close();
    }

    public void activate() {
        // Open the data source for read and write operations
        dataSource.open();
    }

    private void grantEntitlementPurchase(Receipt receipt, UserData userData) {
        try {
            // Save entitlement purchase in database.
            saveEntitlementPurchase(receipt, userData.getUserId());

            // Notify Amazon that the purchase has been fulfilled.
            PurchasingService
                    .notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        } catch (Throwable ex) {
            Log.e(TAG, "Failed to grant entitlement purchase, with error " + ex.getMessage());
        }
    }

    /**
     * Placeholder for receipt verification; every receipt is currently treated as verified.
     *
     * @param receiptId the receipt ID provided from getReceipt() and the onPurchaseResponse() calls
     * @param userData  the user data provided from getUserData()
     * @return boolean indicating if the receipt was successfully verified
     */
    private boolean verifyReceiptFromYourService(final String receiptId, final UserData userData) {
        return true;
    }

    /**
     * Saves the purchase receipt entitlement in the data source.
     *
     * @param receipt
     *            The receipt associated with the purchase.
     * @param userId
     *            The user ID associated with the purchase.
     */
    private void saveEntitlementPurchase(
            final Receipt receipt, final String userId) {

        final long purchaseDate;
        if (receipt.getPurchaseDate() != null) {
            purchaseDate = receipt.getPurchaseDate().getTime();
        } else {
            purchaseDate = EntitlementRecord.DATE_NOT_SET;
        }

        final long cancelDate;
        if (receipt.isCanceled()) {
            cancelDate = receipt.getCancelDate().getTime();
        } else {
            cancelDate = EntitlementRecord.DATE_NOT_SET;
        }

        dataSource.insertOrUpdateEntitlementRecord(receipt.getReceiptId(), userId,
                receipt.getSku(), purchaseDate, cancelDate);
    }

    /**
     * Handles entitlement purchase and revocation.
     */
    private void handleEntitlementPurchase(final Receipt receipt, final UserData userData) {
        try {
            if (receipt.isCanceled()) {
                // Revoke entitlement record
                revokeEntitlement(receipt, userData.getUserId());
            } else {
                final boolean verified = verifyReceiptFromYourService(
                        receipt.getReceiptId(), userData);

                if (verified) {
                    grantEntitlementPurchase(receipt, userData);
                } else {
                    Toast.makeText(activity, "Purchase cannot be verified, please retry later",
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (Throwable ex) {
            // Notify the user.
            Toast.makeText(activity, "Purchase cannot be completed, please retry",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Manages the revocation of a single entitlement.
     *
     * @param receipt
     *            The receipt used to find the entitlement.
     * @param userId
     *            The user ID associated with the entitlement.
     */
    private void revokeEntitlement(final Receipt receipt, final String userId) {

        // Determine the receipt ID associated with the entitlement we want to revoke.
        final String receiptId;
        final EntitlementRecord entitlementRecord;

        if (receipt.getReceiptId() == null) {
            // If no receiptId was included with the original purchase receipt, use the
            // latest entitlement for the original SKU.
            entitlementRecord = dataSource.getLatestEntitlementRecordBySku(
                    userId, receipt.getSku());
            receiptId = entitlementRecord != null ? entitlementRecord.getReceiptId() : null;
        } else {
            // If a receiptId was included in the original purchase receipt, use it to
            // handle the entitlement revocation.
            receiptId = receipt.getReceiptId();
            entitlementRecord =
                    dataSource.getEntitlementRecordByReceiptId(receiptId);
        }

        // Only revoke an entitlement that exists and is not already canceled.
        if (entitlementRecord != null
                && (entitlementRecord.getCancelDate() == EntitlementRecord.DATE_NOT_SET
                || entitlementRecord.getCancelDate() > System.currentTimeMillis())) {
            // A valid entitlement was found, revoke it by setting the cancel
            // date of the entitlement to the date specified in the
            // receipt.
            final long cancelDate;
            if (receipt.getCancelDate() != null) {
                cancelDate = receipt.getCancelDate().getTime();
            } else {
                cancelDate = System.currentTimeMillis();
            }
            dataSource.cancelEntitlement(receiptId, cancelDate);
        }
    }

    /**
     * Structure that is used to represent an entitlement record. It allows for
     * manipulation of data while persisting in a local database.
     */
    public static class EntitlementRecord {

        public static final long DATE_NOT_SET = -1L;

        /**
         * The ID used for the transaction related to the purchase.
         */
        private String receiptId;

        /**
         * The ID of the Amazon user who purchased the entitlement.
         */
        private String userId;

        /**
         * The SKU of the entitlement to be unlocked.
         */
        private String sku;

        /**
         * The date created.
         */
        private long purchaseDate;

        /**
         * The date canceled.
         */
        private long cancelDate;

        public long getCancelDate() {
            return cancelDate;
        }

        public void setCancelDate(long cancelDate) {
            this.cancelDate = cancelDate;
        }

        public String getReceiptId() {
            return receiptId;
        }

        public void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getSku() {
            return sku;
        }

        public void setSku(String sku) {
            this.sku = sku;
        }

        public long getPurchaseDate() {
            return purchaseDate;
        }

        public void setPurchaseDate(long purchaseDate) {
            this.purchaseDate = purchaseDate;
        }
    }
}
