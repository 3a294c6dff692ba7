/*
 * Shows the character bundles unlocked by a voucher whose code comes in the launching activity's
 * data URI. onCreateView reads the URI and, when its target query parameter is voucher, calls
 * getVoucher. getVoucher fetches the voucher by code over HTTP through a Volley queue, shows a
 * progress dialog until the response or an error arrives, and fills a grid with the matching
 * bundles from the content model. Tapping a bundle opens BundleDetailActivity with request code
 * 297 and records that bundle in mBundle. When that activity returns OK, onActivityResult hands
 * the recorded bundle's first story back to the host activity and finishes it.
 */
package com.galsalio.sdk.ui.settings.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.Voucher;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.settings.VoucherUtils;
import com.galsalio.sdk.ui.settings.adapters.VoucherBundleListAdapter;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayVoucherFragment extends BaseFragment {

    private static final String TAG = DefaultLogger.makeLogTag(DisplayVoucherFragment.class);

    private ProgressDialog dialog;
    /**
     * Static, so the last voucher found can be reached from other classes even after this fragment
     * is gone. It is set only when the response holds at least one voucher.
     */
    public static Voucher mVoucher = null;
    private Activity mActivity;
    /**
     * Bundle last tapped in the grid. onActivityResult reads its first story, so it must be set
     * before a result with request code 297 arrives.
     */
    private CharBundle mBundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();

        // Get the view from fragment_display_voucher.xml
        View view = inflater.inflate(R.layout.fragment_display_voucher, container, false);
        Uri uri = getActivity().getIntent().getData();
        // A missing data URI shows an error toast and finishes the host activity. A URI whose
        // target is absent or is not voucher does neither, so the layout stays empty.
        if (uri != null) {
            String target = uri.getQueryParameter("target");
            if (target != null) {
                if (target.equals("voucher")) {
                    String code = uri.getQueryParameter("code");
                    getVoucher(getActivity(), code, view);
                }
            }
        } else {
            Toast.makeText(getActivity(), "Invalid voucher", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        return view;

    }

    public void getVoucher(final Context context, String voucherCode, final View view) {
        // The indeterminate dialog is dismissed in both the success and the error listener. On
        // success it is dismissed before any parsing, so a JSON error still closes it.
        dialog = ProgressDialog.show(context, "", "Loading voucher...", true);
        VoucherUtils.trustVoucherCertficates();

        DefaultLogger.d(TAG, "Fetching voucher details");

        // This returns a JSONObject
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET,
                String.format(getConfig().getHostUrl("voucherUrl") + "/api/vouchers/%s", Uri.encode(voucherCode)),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                            try {
                                dialog.dismiss();
                                Voucher voucherData = null;
                                // An empty vouchers array means the voucher was not found, and
                                // only the first element is used when several come back. A missing
                                // vouchers key throws JSONException and goes to the catch below.
                                if (response.getJSONArray("vouchers").length() == 0) {
                                    voucherData = null;
                                } else {
                                    voucherData = new Voucher(response.getJSONArray("vouchers")
                                            .getJSONObject(0));
                                }
                                if (voucherData == null) {
                                    Toast.makeText(context, getString(R.string.z2_voucher_not_found), Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    mVoucher = voucherData;
                                    DefaultLogger.d(TAG, "Found valid voucher");
                                    // The characters list holds bundle ids as plain objects. Each
                                    // one is turned into a string and parsed as an int, so an
                                    // entry 12 looks up bundle 12 in the content model.
                                    ArrayList<Object> myCharArray = voucherData.getCharacters();
                                    // The array keeps the voucher's character order, so grid
                                    // position i maps to charBundles[i] in the click listener.
                                    final CharBundle[] charBundles = new CharBundle[myCharArray.size()];
                                    for (int i = 0; i < myCharArray.size(); i++) {
                                        CharBundle charBundle = GalsalioContext.getInstance().getContentModel()
                                                .getBundleById(Integer.parseInt(myCharArray.get(i).toString()));
                                        charBundles[i] = charBundle;
                                    }

                                    GridView gridview = (GridView) view.findViewById(R.id.grid_view_bundle_list);
                                    VoucherBundleListAdapter voucherBundleListAdapter = new VoucherBundleListAdapter(
                                            context, R.layout.view_voucher_bundle_item, charBundles);
                                    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                            Intent intent = new Intent(context, BundleDetailActivity.class);
                                            intent.setAction("voucher");
                                            // The voucher URI that started this screen is passed
                                            // on, so the detail screen sees the same target and
                                            // code.
                                            intent.setData(getActivity().getIntent().getData());
                                            intent.putExtra("bundle_id", charBundles[position].getId());
                                            // Request code 297 must match the check in
                                            // onActivityResult. mBundle is set after the launch
                                            // call, which is still early enough because the result
                                            // is delivered later on the main thread.
                                            startActivityForResult(intent, 297);
                                            mBundle = charBundles[position];
                                        }
                                    });

                                    gridview.setAdapter(voucherBundleListAdapter);
                                }
                            } catch (JSONException e) {
                                DefaultLogger.e(TAG, "Error parsing voucher JSON", e);
                                Toast.makeText(context, getString(R.string.login_failed_unknown_toast), Toast.LENGTH_LONG)
                                        .show();
                            // Something went wrong!
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DefaultLogger.e(TAG, "Error fetching voucher", error);
                        Toast.makeText(context, getString(R.string.login_failed_unknown_toast), Toast.LENGTH_LONG)
                                .show();
                        error.printStackTrace();
                        dialog.dismiss();
                    }
                }) {
            /** Passing some request headers **/
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request sends HTTP Basic authentication: user and password are joined by a
                // colon and Base64-encoded with NO_WRAP, so no newline ends up in the header
                // value.
                HashMap<String, String> headers = new HashMap<String, String>();
                String credentials = String.format("%s:%s", "VOUCHER_API_USER", "VOUCHER_API_PASSWORD");
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Sets a 12.5-second timeout with zero retries and no backoff, so a single slow response
        // goes straight to the error listener.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(12500, 0, 0.0F));
        GalsalioCacheManager.basicQueue().add(jsObjRequest);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the detail screen launched with request code 297 is handled; any
        // other result leaves this screen open.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 297)) {
            Intent shopData = mActivity.getIntent();
            // The host activity's own intent is reused as the result. It carries the tapped
            // bundle's first story id, the voucher action and the voucher URI.
            shopData.putExtra("current_story_id", mBundle.getStories().get(0).getId());
            shopData.setAction("voucher");
            shopData.setData(getActivity().getIntent().getData());
            mActivity.setResult(Activity.RESULT_OK, shopData);
            mActivity.finish();
        }

    }
}
