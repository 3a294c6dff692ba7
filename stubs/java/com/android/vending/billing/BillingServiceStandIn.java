// Stand-in for the Play store's in-app billing service (a billing service is not rebuilt here). It
// answers unpaid: nothing is owned and it lists no products; a purchase screen it hands out never
// completes on its own. Only a test's own call to buy() completes a purchase the app asked for,
// signed with the key the test gives, as the store signs with the developer's key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final String INAPP = "inapp";

    private final Context mContext;
    private final Map<String, String> mPendingPayloads = new HashMap<>();   // sku -> payload
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();      // sku -> {json, signature}
    private int mOrders;

    public BillingServiceStandIn(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && INAPP.equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = response(isBillingSupported(apiVersion, packageName, type));
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != 0) return response(supported);
        if (mOwned.containsKey(sku)) return response(7);
        mPendingPayloads.put(sku, developerPayload == null ? "" : developerPayload);
        Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("packageName", packageName);
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, sku.hashCode(), screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = response(isBillingSupported(apiVersion, packageName, type));
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    /**
     * A test's own call: completes the purchase screen the app opened for this SKU, signing the
     * purchase with the given key, and returns the result data the screen hands back.
     */
    public synchronized Intent buy(String sku, PrivateKey key) throws JSONException, GeneralSecurityException {
        String payload = mPendingPayloads.remove(sku);
        if (payload == null) throw new IllegalStateException("The app has not asked to buy " + sku);
        String json = new JSONObject().put("orderId", "standin." + (++mOrders))
                .put("packageName", mContext.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", "token." + sku + "." + mOrders).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(sku, new String[]{json, signature});
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
