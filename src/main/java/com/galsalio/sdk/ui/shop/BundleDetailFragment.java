/*
 * Shows one character bundle from the shop and takes the user from buying or claiming it through
 * to download and use. The bundle is looked up by id in content supplied through setContent, then
 * populateView fills the views once and wires the buy button. Tapping the button leads to one of
 * three paths: the Google Play billing flow for paid bundles, a direct download for free ones, or
 * a voucher claim over HTTP when the activity was started with the "voucher" action. Each path
 * ends in BundleDownloader, whose callbacks drive purchaseState and the progress bar. The last of
 * those callbacks records the bundle as purchased locally, in Parse and in the saved bundle order.
 */
package com.galsalio.sdk.ui.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.parse.ParseUser;
import com.galsalio.android.iab.IabResult;
import com.galsalio.android.iab.Purchase;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.content.AppStatePersistence;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.content.iab.IBillingManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tasks.BundleDownloader;
import com.galsalio.sdk.tasks.BundleDownloader.BundleDownloadListener;
import com.galsalio.sdk.tasks.BundleDownloader.PurchaseState;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.base.VideoFragment;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.settings.fragments.DisplayVoucherFragment;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.ContentUpdateEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Listens to billing results, bundle download events and taps on links in the description, so this
 * one instance is passed as the listener to all three.
 */
public class BundleDetailFragment extends BaseFragment
		implements
			IBillingManager.IPurchaseListener,
			BundleDownloadListener,
            LinkEnabledTextView.TextLinkClickListener {

	private final static String TAG = DefaultLogger.makeLogTag(BundleDetailFragment.class);

    /**
     * Implemented by the host so it can react when a bundle becomes owned and when the user
     * chooses to use an owned bundle.
     */
    public interface Callbacks {
		void onBundlePurchased(CharBundle bundle);
		void onUseNowSelected(CharBundle bundle);
	}

	public static final String ARG_BUNDLE_ID = "bundle_id";
	/**
	 * Content model that the bundle is looked up in; it must be set through setContent before the
	 * view is populated, or mBundle stays null and populateView leaves the views empty.
	 */
	private ContentJSONModel mContent;
	private CharBundle mBundle;

	private ImageView mPremiumIcon;
	private TextView mPromotionTxt;
	private View mBuy;
	private TextView mBuyBtnTxt;

	private ProgressBar mDownloadProgressBar;

	private ContentUpdateManager mContentHelper;
	/**
	 * Guards populateView so the views are filled and listeners attached only once, whether
	 * setContent or onCreateView gets there first.
	 */
	private boolean mIsInitialized = false;
	private BundleDownloader mBundleDownloader;

	/**
	 * Title size in pixels read from the layout the first time; long headlines switch to 14sp and
	 * shorter ones restore this value.
	 */
	private float mDefaultTitleTextSize = 0;

	private VideoFragment mVideoFragment;

	private Callbacks listener;

	private Activity mActivity;

	// tracks a click-out on the selected part of a text view
	private View.OnClickListener bundleTextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof TextView) {
				TextView view = (TextView) v;
				int startIdx = view.getSelectionStart();
				int endIdx = view.getSelectionEnd();
				if (startIdx >= 0 && endIdx >= 0 && endIdx - startIdx > 0) {
					onLinkClicked(view.getText().subSequence(startIdx, endIdx).toString());
				}
			}
		}
	};

	/**
	 * Stores the id in the arguments so getBundleId and onCreate can read it later, then resolves
	 * the bundle right away. If the view already exists but has not been filled, it is filled now.
	 */
	public void setContent(ContentJSONModel content, int bundleId) {
		DefaultLogger.d(TAG, "setContent bundleId=" + bundleId);

		Bundle arguments = new Bundle();
		arguments.putInt(BundleDetailFragment.ARG_BUNDLE_ID, bundleId);
		setArguments(arguments);

		mContent = content;
		mBundle = mContent.getBundleById(bundleId);

		if (getView() != null) {
			if (!mIsInitialized) {
				populateView(getView());
			}
		}
	}

	/**
	 * Reads the id from arguments that were set earlier, so getArguments must not be null here; a
	 * missing key gives id 0 through getInt's default.
	 */
	public void setContent(ContentJSONModel content) {
		DefaultLogger.d(TAG, "setContent  (bundle="
				+ getArguments().getInt(BundleDetailFragment.ARG_BUNDLE_ID, 0)
				+ ")");
		mContent = content;
		mBundle = mContent.getBundleById(getArguments().getInt(
				BundleDetailFragment.ARG_BUNDLE_ID));

		if (getView() != null) {
			if (!mIsInitialized) {
				populateView(getView());
			}
		}
	}

	public void setListener(Callbacks inListener) {
		listener = inListener;
	}

	public int getBundleId() {
		return getArguments().getInt(BundleDetailFragment.ARG_BUNDLE_ID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DefaultLogger.i(TAG, "onCreate - " + (mContent != null) + " / "
				+ getArguments().getInt(BundleDetailFragment.ARG_BUNDLE_ID, 0));

		// initialize the BillingManager
		GalsalioContext.getInstance().getBillingManager()
				.startBillingService(getActivity());

		mContentHelper = new ContentUpdateManager(getActivity());

		// Only resolves the bundle when content was already supplied; otherwise mBundle stays as
		// setContent left it and an error is logged.
		if (getArguments().containsKey(BundleDetailFragment.ARG_BUNDLE_ID)) {
			if (mContent == null) {
				DefaultLogger.e(TAG, "onCreate content is null");
			} else {
				mBundle = mContent.getBundle(getArguments().getInt(
						BundleDetailFragment.ARG_BUNDLE_ID));
			}
		}
	}

	

	/**
	 * Loading dialog for the voucher claim; both the success and the error listener dismiss it.
	 */
	private  ProgressDialog dialog;

	/**
	 * Created lazily on the first voucher claim and stopped in onDestroy.
	 */
	private RequestQueue mRequestQueue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_shop_bundle_detail,
				container, false);

		mBuy = rootView.findViewById(R.id.bundle_buy_btn);
        mBuyBtnTxt = (TextView) rootView.findViewById(R.id.bundle_buy_btn_txt);
		mDownloadProgressBar = (ProgressBar) rootView
				.findViewById(R.id.bundle_buy_progress);
        mPremiumIcon = (ImageView) rootView.findViewById(R.id.shop_img_premium_icon);
        mPromotionTxt = (TextView) rootView.findViewById(R.id.promotion_txt);

        // Checks the text the layout puts in the promotion label; on phones, text longer than 18
        // characters is shrunk to 10sp so it fits.
        if(mPromotionTxt.getText().length() > 18 && !getResources().getBoolean(R.bool.isTablet))
            mPromotionTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

		DefaultLogger.i(TAG, "onCreateView");

        // Runs before the voucher branch below, so in voucher mode the click listener and button
        // text set here replace the ones populateView set.
        populateView(rootView);

        String action = getActivity().getIntent().getAction();
        if (action != null && action.equals("voucher")) {
            DefaultLogger.d(TAG, "Voucher flow");
            mBuyBtnTxt.setText("CLAIM");
            mBuy.setEnabled(true);
            mPremiumIcon.setVisibility(View.VISIBLE);
            mPremiumIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.details_icon_voucher_enabled));

            mBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DefaultLogger.d(TAG, "Voucher claim clicked");
                    // A claim needs a Parse session, so a logged-out user is first sent to login
                    // with the same voucher action and data; request code 297 brings the result
                    // back to onActivityResult.
                    if(ParseUser.getCurrentUser() == null){
                        Intent loginIntent = new Intent(getActivity(), UserMainLogInActivity.class);
                        loginIntent.setAction("voucher");
                        loginIntent.setData(getActivity().getIntent().getData());
                        loginIntent.putExtra("launchIntent", (Intent)null);
                        startActivityForResult(loginIntent, 297);
                    }else{
                        claimVoucher();
                    }
                }
            });
        }

		return rootView;
	}

    private void claimVoucher() {
        // Posts the current user's name, session token and the bundle id to the voucher service.
        // The URL is built from the host configured as "voucherServiceUrl" and the code stored in
        // DisplayVoucherFragment.mVoucher. A response with "success" true starts the download,
        // which in voucher mode finishes the activity once the bundle is marked as purchased.
        dialog = ProgressDialog.show(getActivity(), "", "Loading...", false);
        DefaultLogger.d(TAG, "Requesting Voucher claim");
        Map<String, String> params = new HashMap<>();
        params.put("username", ParseUser.getCurrentUser().getUsername());
        params.put("sessionToken", ParseUser.getCurrentUser().getSessionToken());
        params.put("character", ""+mBundle.getId());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                String.format(getConfig().getHostUrl("voucherServiceUrl") + "/api/vouchers/%s/activate", DisplayVoucherFragment.mVoucher.getCode()),
                new JSONObject(params),

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("success")) {
                            startDownloading();
                        }else{
                            Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_LONG).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DefaultLogger.d(TAG, "Requesting Voucher claim");
                        error.printStackTrace();
                        dialog.dismiss();
                        Toast.makeText(getActivity(), getString(R.string.login_failed_unknown_toast), Toast.LENGTH_LONG).show();

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends Basic authorization built from two fixed strings joined by a colon and
                // Base64 encoded without line wraps.
                HashMap<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s", "VOUCHER_API_USER", "VOUCHER_API_PASSWORD");
                String auth = "Basic "
                        + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(12500, 0, 0.0F));
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getActivity());
        }
        mRequestQueue.add(jsonObjectRequest);
    }

    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onTextLinkClick(View textView, String clickedString) {
        // check what the type of clicked string

        GalsalioContext appContext = GalsalioContext.getInstance();
        Intent intent = null;

        if(clickedString.contains("@")){

            DefaultLogger.d(TAG + "LINK", clickedString + " PROFILE HAS BEEN CLICKED");

            // Drops the leading marker and lowercases, so "@Alice" becomes the profile extra
            // "alice".
            clickedString = prepareLink(clickedString);
            intent = appContext.getNavController().getUserProfileIntent(getActivity());
            intent.putExtra("EXTRA_EXTERNAL_USER",clickedString);

        }else if(clickedString.contains("#")) {

            DefaultLogger.d(TAG + "LINK", clickedString + " HASH TAG HAS BEEN CLICKED");

            clickedString = prepareLink(clickedString);
            if (mActivity == null) {
                DefaultLogger.d(TAG, "Error : Intent or Activity  is NULL");
                return;
            }
            intent = appContext.getNavController().getVideoSearchIntent(mActivity, clickedString);

        }else if(clickedString.contains(".com")){
            DefaultLogger.d(TAG + "LINK", clickedString + " LINK HAS BEEN CLICKED");
            if (!clickedString.startsWith("http://") && !clickedString.startsWith("https://"))
                clickedString = "http://" + clickedString;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickedString));
        }
        // now launch the activity when an intent is available
        if (intent != null && mActivity != null) {
            MaterialAnimations.launchActivityWithTransition(mActivity,intent);
        }else{
            DefaultLogger.d(TAG, "Error : Intent or Activity  is NULL");
        }

    }

    /**
     * Keeps the activity for link handling so intents can be launched with a transition even when
     * getActivity is called at a different moment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // assign the activity to local variable
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    /**
     * Trims whitespace, removes the first character and lowercases the rest; for example " #Cats "
     * gives "cats". Input must not be empty after trimming, or substring(1) throws.
     */
    private String prepareLink(String clickedString) {
        clickedString = clickedString.trim();
        return clickedString.substring(1,clickedString.length()).toLowerCase();
    }

    protected void populateView(View rootView) {
		DefaultLogger.i(TAG, "populateView - " + mIsInitialized);

		if (!mIsInitialized) {
			mIsInitialized = true;
			final LoadingImageView thumbnail = (LoadingImageView) rootView
					.findViewById(R.id.bundle_image_thumb);
			final TextView title = (TextView) rootView
					.findViewById(R.id.bundle_title);

			// Captured only while still zero, so later calls never record an already shrunk size
			// as the default.
			if (mDefaultTitleTextSize == 0) {
				mDefaultTitleTextSize = title.getTextSize();
			}

            final LinkEnabledTextView clickableDescription = (LinkEnabledTextView) rootView.findViewById(R.id.bundle_description_2);

			final LoadingImageView overview = (LoadingImageView) rootView
					.findViewById(R.id.bundle_image_overview);

			final TextView copyright = (TextView) rootView
					.findViewById(R.id.copyright);

			if (mBundle != null) {

				// set the thumbnail, title, description and overview image
				thumbnail.setImageUri(mBundle.thumbnail);

				float bundleTextWidth = getActivity().getResources()
						.getDimension(
								R.dimen.shop_detail_buybtn_width_galsalio);
				// Fits the headline to the width of the buy button dimension; the size rule that
				// follows can then override that result.
				UIUtils.setTextToWidth(title, mBundle.headline,
						bundleTextWidth);
                if(mBundle.headline.length() > 18 && !getResources().getBoolean(R.bool.isTablet))
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                else title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTitleTextSize);

                // add text link interface
                Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {

                    @Override
                    public final String transformUrl(final Matcher match,
                                                     final String url) {
                        return match.group();
                    }
                };
                // Links in the description are reported to onTextLinkClick through this fragment.
                clickableDescription.setOnTextLinkClickListener(this);
                clickableDescription.gatherLinksForText(mBundle.description);
                clickableDescription.setLinkTextColor(ContextCompat.getColor(getContext(),R.color.accent_secondary));

                MovementMethod m = clickableDescription.getMovementMethod();
                // Installs LinkMovementMethod only when the view wants clickable links and lacks
                // one, because spans do not react to taps without it.
                if ((m == null || !(m instanceof LinkMovementMethod))
                        && clickableDescription.getLinksClickable()) {
                    clickableDescription.setMovementMethod(LinkMovementMethod
                            .getInstance());
                }

				if (mBundle.copyright != null) {
					DefaultLogger.d(TAG,
							"set copyright : " + mBundle.copyright);
					copyright.setText(mBundle.copyright);
				}

				// Sets the button text, enabled state and icons from the bundle and purchaseState
				// before the click handler below is attached.
				updateBuyButton();

				boolean showVideo = mBundle.video != null;
				if (!showVideo) {
					DefaultLogger.d(TAG, "No video, hiding video fragment");
					rootView.findViewById(R.id.video_fragment_container)
							.setVisibility(View.GONE);
				} else {
					DefaultLogger.d(TAG, "Showing video fragment - thumb="
							+ mBundle.videoThumbnail + " video="
							+ mBundle.video);
					mVideoFragment = new VideoFragment();
					// The thumbnail and URL are set in the created callback because the video view
					// and controller exist only after the child fragment has made its view.
					mVideoFragment.setOnCreateViewListener(new VideoFragment.OnCreateViewListener() {
						@Override
						public void onVideoFragmentCreated() {
							DefaultLogger.d(TAG,
									"onVideoFragmentCreated");
							if (mBundle.videoThumbnail != null) {
								mVideoFragment.getVideoView().setThumbnail(
										mBundle.videoThumbnail);
							}
							mVideoFragment.getmVideoController().setVideoUrl(
									mBundle.video);

						}
					});

					// Added as a child fragment so its lifecycle follows this fragment's.
					getChildFragmentManager()
							.beginTransaction()
							.add(R.id.video_fragment_container,
									mVideoFragment).commit();
				}

				overview.setImageUri(mBundle.overview);

				mBuy.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Stops playback before buying or using the bundle; when the bundle has no
						// video, mVideoFragment is null and the exception is logged and ignored.
						try {
							mVideoFragment.getmVideoController().stopVideo();
						} catch (NullPointerException e) {
							DefaultLogger.e(TAG, e);
						}

                        // Owned bundles go to the host through the use-now callback; others go
                        // into the acquire flow.
                        if(mBundle.isOwned()){
                            createMessageWithBundle();
                        }else {
                            acquireBundle();
                        }
					}
				});
			}
		}
	}

	private void onLinkClicked(String url) {
		GalsalioContext.tracker().trackAdjust(
				AdjustEvent.CLICKOUT(mBundle, url));
	}

	/**
	 * Drives the buy button text and enabled state. It moves from READY to PURCHASING and
	 * DOWNLOADING, and back to READY or to PURCHASED; updateBuyButton forces PURCHASED whenever
	 * the bundle is owned.
	 */
	private PurchaseState purchaseState = PurchaseState.READY;

	private void acquireBundle() {
		DefaultLogger.d(TAG, "acquireBundle - " + mBundle.isFree());
		// Free bundles skip billing and download directly; their purchase-complete event is sent
		// later in onBundleDownloadFinished.
		if (!mBundle.isFree()) {
			launchIabFlow();
		} else {
			startDownloading();
		}

	}

	private void launchIabFlow() {
		DefaultLogger.d(TAG, "launchIabFlow");

		// if not connected, connected now

		final IBillingManager mBilling = GalsalioContext.getInstance()
				.getBillingManager();

		// When billing is not connected yet, the purchase is deferred to the setup callback and
		// setup failures go to handleIabError. When it is connected, the button shows the
		// purchasing state before the purchase starts.
		if (!mBilling.isBillingServiceReady()) {
			mBilling.startBillingService(getActivity(),
					new IBillingManager.ISetupListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							if (result.isSuccess()) {
								mBilling.purchaseBundle(mBundle,
										getActivity(), BundleDetailFragment.this);
							} else {
								handleIabError(result);
							}

						}
					});
		} else {
			purchaseState = PurchaseState.PURCHASING;
			updateBuyButton();
			mBilling.purchaseBundle(mBundle, getActivity(),
					BundleDetailFragment.this);
		}
	}

	@Override
	public void onPurchaseComplete(CharBundle bundle, IabResult result,
			Purchase info) {

		DefaultLogger.d(TAG, "Purchase = " + result.isSuccess());
		// Moves the work onto the UI thread before touching views and state. This requires the
		// fragment to still be attached, since getActivity is dereferenced directly.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result.isSuccess()) {
					// Marks the bundle and sets PURCHASED before updateBuyButton, so the button
					// already shows the downloaded text while the download runs.
					markBundleAsPurchased(mBundle);
					purchaseState = PurchaseState.PURCHASED;

					updateBuyButton();
					// if the purchase was okay, then start downloading the
					// purchased bundle
					startDownloading();

					GalsalioContext.tracker().sendTransaction(mBundle,
							info);

					// register an event with the Adjust library
					GalsalioContext.tracker().trackAdjust(
							AdjustEvent.PURCHASE_COMPLETE(mBundle));

				} else {
					// On failure the state returns to READY first so the button is usable again,
					// then the matching error dialog is shown.
					purchaseState = PurchaseState.READY;
					updateBuyButton();
					handleIabError(result);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DefaultLogger.d(TAG, "onDestroy");
		// Releases the content helper; markBundleAsPurchased checks it for null, so later
		// callbacks only log an error.
		mContentHelper.dispose();
		mContentHelper = null;

		if (mRequestQueue != null) {
			mRequestQueue.stop();
			mRequestQueue = null;
		}

        IBillingManager billingManager = GalsalioContext.getInstance().getBillingManager();
        // Stops the shared billing service that onCreate started.
        if (billingManager != null) {
            billingManager.stopBillingService();
        }
    }

	private void startDownloading() {
		DefaultLogger.d(TAG, "startDownloading");
		// One downloader is reused for every download started from this fragment.
		if (mBundleDownloader == null) {
			mBundleDownloader = new BundleDownloader(this);
		}
		mBundleDownloader.downloadPurchasedBundle(mBundle);
		mDownloadProgressBar.setVisibility(View.VISIBLE);
		// The bar becomes visible at zero at once; onBundleDownloadStarted then sets DOWNLOADING
		// and updateBuyButton takes over its visibility.
		mDownloadProgressBar.setProgress(0);

		GalsalioContext.tracker().trackAdjust(
				AdjustEvent.PURCHASE_INITIATED(mBundle));
	}

	@Override
	public void onBundleDownloadStarted(int total) {
		DefaultLogger.d(TAG, "onBundleDownloadStarted");
		purchaseState = PurchaseState.DOWNLOADING;
		updateBuyButton();
		mDownloadProgressBar.setProgress(0);
	}

	@Override
	public void onBundleDownloadProgress(int current, int total) {
		DefaultLogger.d(TAG, "onBundleDownloadProgress - " + current + "/"
				+ total);
		// Integer percentage, so total must be non-zero; for example 3 of 12 gives 3*100/12 = 25.
		// Multiplying before dividing keeps the value from rounding to 0 for every step but the
		// last.
		mDownloadProgressBar.setProgress(current * 100 / total);
	}

	@Override
	public void onBundleDownloadFinished() {
		DefaultLogger.d(TAG, "onBundleDownloadFinished");

		// if the bundle is free, then register a purchase complete event
        if (mBundle.isFree()) {
            GalsalioContext.tracker().trackAdjust(
                    AdjustEvent.PURCHASE_COMPLETE(mBundle));
        }

		// mark the downloaded bundle as purchased
		markBundleAsPurchased(mBundle);

		// update the action button
		purchaseState = PurchaseState.READY;
		updateBuyButton();

		// The toast is skipped when the fragment has been detached while the download was running.
		if (getActivity() != null && !isDetached()) {
			Toast.makeText(
					getActivity(),
					getString(R.string.z2_shop_bundle_unlock_toast_unlocked_permanently),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Marks the purchased bundle as purchased, re-orders and updates the
	 * application objects.
	 * 
	 * @param bundle
	 */
	private void markBundleAsPurchased(CharBundle bundle) {
		// Needs both the content helper (null after onDestroy) and a bundle; otherwise only an
		// error is logged.
		if (mContentHelper != null && bundle != null) {

			GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();

			// if there is a registered user then do some store housekeeping
			if (me != null && me.getParseUser() != null) {
				// update the parse cloud
				ParseToolsGalsalio.updateParseBundlesStories(bundle, null, me);

			}

			// update the bundle locally
			mContentHelper.markBundleAsPurchased(bundle);

			// log a localytics purchase event
			GalsalioContext.getInstance().getTracker().trackLocalyticsPurchase(bundle);

			// update the galsalio components
			getApp().getJob().setBundle(bundle);
			getApp().getJob().setStory(null);

			// set the order of the bundles
			SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(
					getActivity());
			AppStatePersistence appState = new AppStatePersistence(prefs);
			List<Integer> bundleOrder = appState.getBundleOrder();

			// insert into the order only if the bundle is not already in the
			// list (i.e. installed)
			if (!bundleOrder.contains(bundle.getId())) {
				bundleOrder.add(bundle.getId());

				// update the bundle order list and commit
				appState.setBundleIdOrder(bundleOrder);
			}

			// notify the update to the content
			GalsalioContext.getInstance().getBusInstance()
					.post(new ContentUpdateEvent());

			if (listener != null) {
				listener.onBundlePurchased(bundle);
			}

			String action = getActivity().getIntent().getAction();
			// In the voucher flow the activity returns RESULT_OK with its own intent and closes
			// once the claimed bundle is recorded.
			if (action != null && action.equals("voucher")) {
				getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
				getActivity().finish();
			}

        } else {
			DefaultLogger.e(TAG, "content helper is null!");
		}
	}

	@Override
	public void onBundleDownloadError() {
		// failed download .... the user paid for the bundle and it didn't get
		// downloaded??

	}

	@Override
	public void onBundleDownloadCanceled() {
		DefaultLogger.d(TAG, "onBundleDownloadCanceled");
		purchaseState = PurchaseState.READY;
		updateBuyButton();

		// Shows the cancelled dialog only for free bundles.
		if (mBundle != null && mBundle.isFree()) {
			notifyError(ErrorMessage.PURCHASE_USER_CANCELLED);
		}
	}

	// it should be called only when installed bundles are activated
	private void createMessageWithBundle() {
		DefaultLogger.d(TAG, "Clicked buy button");

		// Without a host listener the tap does nothing.
		if (listener != null) {
			listener.onUseNowSelected(mBundle);
		}

	}

	private void updateBuyButton() {

		if (getActivity() != null && mBundle != null) {

			final Resources r = getActivity().getResources();

			// getResources returning null is treated as a detached state and nothing is updated.
			if (r == null) {
				return;
			}

			boolean isStoryPickerMode = true;

			boolean isProcessing;
			String buttonText;
			boolean downloaded = mBundle.isOwned();

			DefaultLogger.d(TAG, "updateBuyButton - downloaded=" + downloaded
					+ "(auto=" + mBundle.autoLoad + ") state=" + purchaseState);
			// Ownership takes priority over any in-flight state, so an owned bundle always shows
			// the downloaded text.
			if (downloaded) {
				purchaseState = PurchaseState.PURCHASED;
			}

			if (purchaseState == PurchaseState.PURCHASING) {
				buttonText = r.getString(R.string.galsalio_shop_purchasing);
				isProcessing = true;
			} else if (purchaseState == PurchaseState.DOWNLOADING) {
				buttonText = r.getString(R.string.galsalio_shop_downloading);
				isProcessing = true;
			} else if (purchaseState == PurchaseState.PURCHASED) {
				buttonText = r.getString(R.string.galsalio_shop_package_detail_buybutton_downloaded_text);
				isProcessing = false;
			} else {
				isProcessing = false;
				if (mBundle.isFree()) {
					buttonText = r.getString(R.string.galsalio_shop_tablecell_forfree_text);

				} else {
					buttonText = mBundle.getPrice();
				}
			}

			// isStoryPickerMode is always true, so a free non-premium bundle always gets the fixed
			// free text and a disabled button, whatever the state. For example, a free promo
			// bundle that is premium instead follows the state text and is enabled unless
			// processing.
			if (isStoryPickerMode && mBundle.isFree() && !mBundle.isPremium()) {
				mBuyBtnTxt
						.setText(r
								.getString(R.string.galsalio_shop_package_detail_buybutton_forfree_text));
				mBuy.setEnabled(false);
			} else {
                mBuyBtnTxt.setText(buttonText);
				mBuy.setEnabled(!isProcessing);
			}

			// The promotion label is hidden first and shown again only for bundles that are free
			// and premium.
			mPromotionTxt.setVisibility(View.GONE);
			if (!mBundle.isPremium() && mBundle.isFree()) {
                mPremiumIcon.setVisibility(View.GONE);
            } else {
                mPremiumIcon.setVisibility(View.VISIBLE);
				if (mBundle.isFree()) {
					mPromotionTxt.setVisibility(View.VISIBLE);
					mPremiumIcon
							.setBackgroundResource(R.drawable.ad_icon_promo_enabled);
					mBuy.setBackgroundResource(R.drawable.bg_selector_free_button);

				} else {
					mPremiumIcon
							.setBackgroundResource(R.drawable.z_det_ic_premium_enabled);
					mBuy.setBackgroundResource(R.drawable.bg_selector_buy_button);
				}
			}

            // INVISIBLE, not GONE, keeps the bar's space in the layout when it is hidden.
            mDownloadProgressBar.setVisibility(isProcessing ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void handleIabError(IabResult result) {
		// The state is reset here, but the button is not redrawn; callers that need the change on
		// screen call updateBuyButton themselves.
		purchaseState = PurchaseState.READY;

		ErrorMessage error;

		// response codes reported by the billing library
		switch (result.getResponse()) {
		// Response 0 returns before any dialog is shown. Responses 1 and -1005 also send the
		// purchase-cancel event; values not listed fall back to the generic purchase error.
		case 0:
			return;
		case 4:
		case 8:
			error = ErrorMessage.PURCHASE_ITEM_UNAVAILABLE;
			break;
		case 3:
			error = ErrorMessage.PURCHASE_NO_ACCOUNT;
			break;
		case 1:
		case -1005:
			error = ErrorMessage.PURCHASE_USER_CANCELLED;
			GalsalioContext.tracker().trackAdjust(AdjustEvent.PURCHASE_CANCEL(mBundle));
			break;
		case -1004:
		case -1003:
			error = ErrorMessage.PURCHASE_IAB_INIT_FAIL;
			break;
		default:
			error = ErrorMessage.PURCHASE_ERROR;
			break;
		}

		// The billing library's message is attached to the error for debugging before the dialog
		// is shown.
		error.debuggingText = result.getMessage();

		notifyError(error);
	}

	private void notifyError(final ErrorMessage error) {

		Activity act = getActivity();
		// When the fragment is detached the error is dropped, because there is no activity to show
		// a dialog in.
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showErrorDialog(error);
				}
			});
		}

	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the login started by the voucher button, with request code
        // 297, retries the claim; a cancelled login does nothing.
        if(resultCode == Activity.RESULT_OK && requestCode == 297){
            claimVoucher();
        }
    }
}
