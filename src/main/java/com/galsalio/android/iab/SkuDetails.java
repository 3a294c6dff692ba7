/*
 * Parses one product listing's JSON from the billing service; Inventory stores it under its
 * productId.
 */
package com.galsalio.android.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product (price, title, description) as JSON from the billing service.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        // productId is required and a missing one throws JSONException; the other fields fall back
        // to "".
        mSku = o.getString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getJson() { return mJson; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
