package com.galsalio.android.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Store listings and owned purchases from one inventory query, by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /** null when the store did not list this SKU. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** null when this SKU is not owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }

    /** Drops a purchase from this inventory only; the store still owns it. */
    public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
