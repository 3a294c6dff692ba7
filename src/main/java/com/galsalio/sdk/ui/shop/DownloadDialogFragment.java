/*
 * Shows a dialog that downloads one purchased bundle, displays its thumbnail, title and progress,
 * and relays every download event to a separate listener. The caller must call setBundle before
 * the view is created and setDownloadListener before startDownloading, because onCreateView reads
 * the bundle and the success, cancel and progress callbacks forward to that listener unchecked.
 * startDownloading creates a BundleDownloader that reports back to this fragment, which updates
 * its views and then closes itself on finish or cancel. Cancelling by the button or by dismissing
 * the dialog goes through cancel(), which needs startDownloading to have run first.
 */
package com.galsalio.sdk.ui.shop;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.DialogFragmentAllowingStateLoss;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.tasks.BundleDownloader;

public class DownloadDialogFragment extends DialogFragmentAllowingStateLoss implements BundleDownloader.BundleDownloadListener
{
	private final static String TAG = "Galsalio.Dialog[DOWNLOAD]";
	
	
	/**
	 * Creates an instance with no arguments, so the bundle and listener are supplied afterwards
	 * through setBundle and setDownloadListener.
	 */
	public static DownloadDialogFragment newInstance()
	{
		DownloadDialogFragment frag = new DownloadDialogFragment();

		
		return frag;
	}
	
	private ProgressBar mProgressBar;
	private ImageButton mCancel;
	private TextView mProgressText;
	private CharBundle mBundle;
	private LoadingImageView mThumbnail;
	private TextView mTitle;
	private BundleDownloader mBundleDownloader;

	private BundleDownloader.BundleDownloadListener mListener;


	public void startDownloading(){
		// Each call replaces mBundleDownloader with a new downloader, so cancel() reaches only the
		// most recent one.
		mBundleDownloader = new BundleDownloader(this);
		mBundleDownloader.downloadPurchasedBundle(mBundle);
	}

	public void setDownloadListener(BundleDownloader.BundleDownloadListener listener){
		mListener = listener;
	}

	public void setBundle(CharBundle bundle){
		mBundle = bundle;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the dialog is cancelled by back press or an outside touch; the download is
		// stopped before the base class handles the cancellation.
		Log.d(TAG, "onCancel");
		cancel();
		super.onCancel(dialog);
	}

	private void cancel() {
		Log.d(TAG, "cancel");
		// This only asks the downloader to stop; the dialog is dismissed in
		// onBundleDownloadCanceled, not here.
		mBundleDownloader.cancelDownload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int style = DialogFragment.STYLE_NO_TITLE;

		// No title bar combined with a translucent platform theme, so only the layout's own views
		// are drawn.
		final int theme = android.R.style.Theme_Translucent_NoTitleBar;

		setStyle(style, theme);	
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.dialog_fragment_download, container, false);

		mThumbnail = (LoadingImageView) rootView.findViewById(R.id.download_thumb);
		mTitle = (TextView) rootView.findViewById(R.id.download_title);
		mProgressText = (TextView) rootView.findViewById(R.id.download_progress_text);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.download_progress);
		mCancel = (ImageButton) rootView.findViewById(R.id.download_cancel);

		// Watch for button clicks.
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		
		getActivity().getResources().getDimensionPixelSize(R.dimen.galsalio_image_shop_thumb_width);
		getActivity().getResources().getDimensionPixelSize(R.dimen.galsalio_image_shop_thumb_height);

		// Reads mBundle, so setBundle must have been called before the view is created.
		mThumbnail.setImageUri(mBundle.thumbnail);
		mTitle.setText(mBundle.headline);

		return rootView;
	}
	
	@Override
	public void onBundleDownloadStarted(int totalTasks) {
		Log.v(TAG, "Downloading...");

		// The view fields are null until onCreateView has run, so download events arriving earlier
		// skip the UI update and are still forwarded.
		if(mProgressText != null)
		mProgressText.setText(R.string.galsalio_shop_bundle_download_downloading_text);
		mListener.onBundleDownloadStarted(totalTasks);

	}

	@Override
	public void onBundleDownloadProgress(int finished, int total) {
		Log.v(TAG, "Downloading... " + finished + " of " + total);
		mListener.onBundleDownloadProgress(finished, total);
		if(mProgressText != null)
			mProgressText.setText(R.string.galsalio_shop_bundle_download_downloading_text);
		if(mProgressBar != null) {
			// The maximum is reset on every event, so the bar follows the latest total; for
			// example, finished 3 of total 12 fills a quarter of the bar.
			mProgressBar.setMax(total);
			mProgressBar.setProgress(finished);
		}

	}

	@Override
	public void onBundleDownloadFinished() {
		Log.v(TAG, "Downloaded xx");
		// The listener is told first, then the dialog closes.
		mListener.onBundleDownloadFinished();
		dismiss();
	}

	@Override
	public void onBundleDownloadCanceled() {
		Log.v(TAG, "Download canceled");
		mListener.onBundleDownloadCanceled();
		dismiss();
	}

	@Override
	public void onBundleDownloadError() {

	}

	@Override
	public void dismiss(){
		Log.d(TAG, "dismiss xx");

			// Any exception from the base dismissal is logged as a warning and swallowed, so the
			// finish and cancel callbacks that end in dismiss() do not throw.
			try {
				super.dismiss();
			} catch (Exception e) {
				 Log.w(TAG,
						 "Could not dismiss Loading Dialog! - " + e.toString());
			}

	}
}
