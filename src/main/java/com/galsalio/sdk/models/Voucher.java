/*
 * Holds one voucher built from a JSON object: its code, owner name, validity timestamps as
 * strings, usage limit, central and tradable flags, and a list of character names. The constructor
 * reads every field as required, so an object exists only when all keys are present with the right
 * types.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO for storing voucher details parsed from json.
 */
public class Voucher {

    public static final String TAG = DefaultLogger.makeLogTag(Voucher.class);
    /**
     * Route templates, each with one %s placeholder.
     */
    public static final String ROUTE_GET_VOUCHERS = "https://vouchers.example/api/vouchers/%s";
    public static final String ROUTE_ACTIVATE_VOUCHER = "https://vouchers.example/api/vouchers/%s/activate";

    String code;
    boolean central;
    int usageLimit;
    String startTimestamp;
    String endTimestamp;
    String username;
    boolean tradable;
    ArrayList<String> characters;

    public String getCode() {
        return code;
    }

    public boolean isCentral() {
        return central;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public boolean isTradable() {
        return tradable;
    }

    public String getUsername() {
        return username;
    }

    public ArrayList getCharacters() {
        return characters;
    }

    public Voucher(JSONObject voucherDetails) throws JSONException {

        try {
            // Characters are read first. If any key is missing or of the wrong type, the
            // JSONException is passed on to the caller.
            characters = new ArrayList<String>();
            // Each pass fetches the array again by key, and the strings are added in array order.
            for (int i = 0; i < voucherDetails.getJSONArray("characters").length(); i++) {
                characters.add(voucherDetails.getJSONArray("characters").getString(i));
            }
            code = voucherDetails.getString("code");
            central = voucherDetails.getBoolean("central");
            usageLimit = voucherDetails.getInt("usageLimit");
            startTimestamp = voucherDetails.getString("startTimestamp");
            endTimestamp = voucherDetails.getString("endTimestamp");
            username = voucherDetails.getString("username");
            tradable = voucherDetails.getBoolean("tradable");
        } catch (JSONException ex) {
            // The stack trace is printed here and the same exception is rethrown, so the caller
            // still has to handle it.
            ex.printStackTrace();
            throw ex;
        }
    }
}
