/*
 * Wraps the Play store's in-app billing service (API version 3) for one-time in-app items.
 * startSetup binds to the service and sets mSetupDone only when isBillingSupported answers OK;
 * launchPurchaseFlow and queryInventoryAsync refuse to run before that. A purchase is started with
 * launchPurchaseFlow and finished when the activity passes its result to handleActivityResult; the
 * request code and listener kept in between pair the two. Owned purchases and listings are fetched
 * on a worker thread, and the results are posted to the main thread. Every purchase, whether
 * bought or queried, is accepted only when verifyPurchase checks its signature against the public
 * key given to the constructor. dispose unbinds and drops all state.
 */
package com.galsalio.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.galsalio.sdk.logging.DefaultLogger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play store's in-app billing service (API version 3): connects, checks that in-app
 * items can be bought, queries owned purchases and store listings, and runs the purchase flow.
 * Every purchase is accepted only when its signature verifies against the app's public key.
 */
public class IabHelper {
    private static final String TAG = DefaultLogger.makeLogTag(IabHelper.class);

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Errors of this helper
    public static final int IABHELPER_ERROR_BASE = -1000;
    /**
     * Helper codes are negative and count down from IABHELPER_ERROR_BASE, so they never clash with
     * the service's codes 0 to 8; getResponseDesc turns a helper code into a table index with this
     * layout.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    // Keys and values of the billing service's bundles
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    /**
     * querySkuDetails asks for at most this many SKUs per call; for example, 45 SKUs take three
     * calls of 20, 20 and 5.
     */
    private static final int SKUS_PER_QUERY = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private Context mContext;
    /**
     * Every signature check in handleActivityResult and queryPurchases uses this key.
     */
    private final String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Set only when isBillingSupported answers OK; checkSetupDone reads it before a purchase or an
     * inventory query, and dispose clears it.
     */
    private boolean mSetupDone;
    /**
     * Once true, a late onServiceConnected does nothing and a finished inventory query does not
     * call its listener.
     */
    private boolean mDisposed;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so inventory results reach their listener on the main thread
     * whatever thread did the query.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending purchase: launchPurchaseFlow sets the code and listener, and handleActivityResult
     * matches the code and clears the listener. A second launch before the first result replaces
     * both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the binding and later calls do not hold on to
        // an activity passed in as ctx.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the store's billing service; the listener hears whether in-app items can be bought.
     * A device without the service gets BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // After a failed setup mSetupDone is still false, so startSetup can be called again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true here, so later calls still pass checkSetupDone.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // dispose may run before the bind completes; the connection is then ignored.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // With a null binder, asInterface returns null, and this is reported as
                    // BILLING_UNAVAILABLE rather than calling through a null service.
                    response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A remote failure becomes a result code, so the listener hears once either
                    // way.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response == BILLING_RESPONSE_RESULT_OK) mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support."));
                }
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // Binding happens only when the store package offers the service. No match, or bindService
        // returning false, is reported at once as BILLING_UNAVAILABLE.
        List<?> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty() || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // Unbinds only when a bind was made and dispose has not already cleared the context.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for the purchase screen of the given item; the result comes back through the
     * activity's onActivityResult, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // The purchase is sent with an empty extraData.
        launchPurchaseFlow(act, sku, requestCode, listener, "");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws IllegalStateException when setup has not succeeded, before the service is
        // touched.
        checkSetupDone("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                // The code and listener are stored before the store screen starts, so that
                // handleActivityResult can match the result the activity gets back.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure to start is reported at once to the listener with a null purchase; the
        // activity will then get no result for this request.
        logError("launchPurchaseFlow: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false for results of other requests. Otherwise reports the purchase, accepted only
     * when the store's signature verifies, to the listener of launchPurchaseFlow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False hands the result back to the activity: another request code, or no purchase
        // waiting.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before any callback. Each result is thus reported once, and a
        // purchase launched from inside the callback keeps its own listener.
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // The code is read from the intent's extras; getResponseCode treats a missing code as OK.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // A result of RESULT_OK with an OK code goes on to verification. RESULT_OK with any other
        // code reports that service code. A result code that is neither OK nor CANCELED gives
        // UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or signature"), null);
                return true;
            }
            if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                logError("Purchase signature verification FAILED");
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
                return true;
            }
            // Even with a valid signature, JSON that Purchase cannot parse (for example, one
            // without productId) is reported as BAD_RESPONSE with no purchase.
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries owned items (and, when asked, the listings of owned items plus moreSkus) on a worker
     * thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Checked on the caller's thread, so the IllegalStateException reaches the caller rather
        // than the worker thread.
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Listings are fetched only when the owned purchases came back OK, so a
                    // verification failure also skips them.
                    int r = queryPurchases(inv);
                    if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) r = querySkuDetails(inv, moreSkus);
                    result = new IabResult(r, r == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult res = result;
                // mDisposed is read when the query ends; a dispose after this check still lets the
                // posted callback run.
                if (!mDisposed && listener != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(res, inv);
                        }
                    });
                }
            }
        }).start();
    }

    /** Adds the owned items whose signature verifies; any that fails makes the result VERIFICATION_FAILED. */
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            // A failing page ends the query; purchases from earlier pages stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            // All three lists must be present on every page; otherwise the query ends with
            // BAD_RESPONSE.
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < dataList.size(); ++i) {
                String data = dataList.get(i), signature = signatureList.get(i);
                // A purchase that fails the check is left out of inv, but the remaining ones are
                // still checked and added.
                if (verifyPurchase(mSignatureBase64, data, signature)) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data, signature);
                    // A purchase without a token is only logged; it is still added.
                    if (TextUtils.isEmpty(purchase.getToken())) logError("Purchase without token: " + data);
                    inv.addPurchase(purchase);
                } else {
                    logError("Purchase signature verification FAILED for " + data);
                    verificationFailed = true;
                }
            }
            // Paging goes on while the service returns a non-empty continuation token.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        // A failed signature is reported only after all pages have been read, and inv keeps the
        // verified purchases.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs come first, then each non-null extra SKU not yet listed; owned [a] with
        // extras [a, b, null] gives [a, b].
        ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) if (sku != null && !skus.contains(sku)) skus.add(sku);
        }
        // Each batch is copied into a new list, because subList is only a view of skus.
        for (int from = 0; from < skus.size(); from += SKUS_PER_QUERY) {
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<String>(skus.subList(from, Math.min(skus.size(), from + SKUS_PER_QUERY))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            // A batch without a details list returns its code, or BAD_RESPONSE if that code is OK.
            // Listings from earlier batches stay in inv.
            if (!details.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                int response = getResponseCode(details);
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }
            for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when the signature is the RSA (SHA1) signature of signedData by the holder of the
     * given base64 X.509 public key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty or null inputs are rejected before any key is parsed.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Bad base64, a key that is not X.509 RSA, or an unreadable signature all throw, and
            // the catch below turns each into false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The check covers the exact UTF-8 bytes of the JSON as received, so the string must
            // not be changed before it is verified.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** A missing code means OK; a code that is neither int nor long is reported as an error. */
    static int getResponseCode(Bundle b) {
        // A null bundle and a bundle without the key are both treated as OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A Long code is narrowed to int.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_UNKNOWN_ERROR;
    }

    public static String getResponseDesc(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");
        if (code <= IABHELPER_ERROR_BASE) {
            // Helper codes index the second table; for example, -1003 gives index 3,
            // "-1003:Purchase signature verification failed". Codes below -1008 fall past the end
            // and get the unknown text.
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < helperMsgs.length) return helperMsgs[index];
            return code + ":Unknown IAB Helper Error";
        }
        // Service codes index the first table directly; 9 or any negative code above -1000 gives
        // "code:Unknown".
        if (code < 0 || code >= iabMsgs.length) return code + ":Unknown";
        return iabMsgs[code];
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        // Debug lines appear only after enableDebugLogging(true); logError always writes.
        if (mDebugLog) DefaultLogger.d(TAG, msg);
    }

    private void logError(String msg) {
        DefaultLogger.e(TAG, "In-app billing error: " + msg);
    }
}
