/*
 * Shows the controller's full app list in a centred three-column grid dialog, with chat and
 * copy-link entries added by the adapter. Clicks go to the controller's list listener, and a pause
 * dismisses the dialog. onCreateDialog runs before onCreateView and may swap the window's
 * enter/exit animation according to the default shared preferences. The controller must be set
 * through newInstance before the view is created, because onCreateView reads the app list from it.
 */
package com.galsalio.sdk.ui.video.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.ui.video.adapters.SharingDialogAdapter;
import com.galsalio.sdk.ui.video.controller.SharingDialogController;

import java.util.List;

public class MoreAppListSharingDialog extends DialogFragment implements SharingDialogController.CloseableShareDialog {

	/**
	 * Column count for the grid, so for example nine apps fill three rows.
	 */
	private static final int APPS_PER_ROW = 3;

	private SharingDialogController mSharingDialogController;
	private SharingDialogAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private TextView mTitleTextView;
	private List<SharingAppInfo> mAppInfosList;
	private RecyclerView.LayoutManager mLayoutManager;

	public static MoreAppListSharingDialog newInstance(SharingDialogController controller) {
		MoreAppListSharingDialog listDialog = new MoreAppListSharingDialog();
		listDialog.mSharingDialogController = controller;
		return listDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Uses getAppList, not getBasicAppList, so this grid holds the full set rather than the
		// short list.
		mAppInfosList = mSharingDialogController.getAppList();

		View view = inflater.inflate(R.layout.dialog_sharing, container, false);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.app_list_recycler_view);
		mRecyclerView.setHasFixedSize(true);

		mTitleTextView = (TextView) view.findViewById(R.id.txt_share);
		mTitleTextView.setText(R.string.abc_shareactionprovider_share_with);

		mLayoutManager = new GridLayoutManager(view.getContext(), APPS_PER_ROW);
		mRecyclerView.setLayoutManager(mLayoutManager);

		mAdapter = new SharingDialogAdapter(getActivity(), mSharingDialogController, mAppInfosList, SharingDialogAdapter.MORE_LAYOUT);

		mRecyclerView.setAdapter(mAdapter);

		// The chat entry goes at index 0 and copy link at index 15; no show-more entry is added
		// here.
		mAdapter.addGalsalioChatButton(0);
		mAdapter.addCopyLinkButton(15);
		// Must come before DialogFragment sets the dialog's content after onCreateView, because
		// requestFeature throws once content exists.
		setProperties();

		mAdapter.onItemClickListener(mSharingDialogController.listShareListener);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		GalsalioContext.getInstance().getConfiguration();
		// Reads the app's default SharedPreferences; both override keys fall back to false when
		// absent.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The window animation is chosen only when the override preference is set: list-sharing
		// flag true gives GalsalioDialogStyle1, false gives GalsalioDialogStyle2; otherwise the theme's
		// animation stays. Both flags default to false.
		boolean pref_key_override_flags = sharedPreferences.getBoolean("pref_key_override_flags", false);
		if (pref_key_override_flags) {
			boolean listSharing;
			if (sharedPreferences.getBoolean("pref_key_flag_list_sharing", false)) {
				listSharing = true;
			} else {
				listSharing = false;
			}

			if (listSharing) {
				// windowAnimations is written on the window's attributes before the dialog is
				// shown.
				dialog.getWindow().getAttributes().windowAnimations = R.style.GalsalioDialogStyle1;
			} else {
				dialog.getWindow().getAttributes().windowAnimations = R.style.GalsalioDialogStyle2;
			}
		}

		return dialog;
	}

	private void setProperties() {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// As in the list dialog, a pause always dismisses the grid, and exceptions from
			// dismiss are dropped.
			dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Window dialogWindow = getDialog().getWindow();

		// Uses the share_more dimensions, separate from the list dialog's, and applies them again
		// on every resume.
		dialogWindow.setLayout((int) getResources().getDimension(R.dimen.share_more_dialog_width), (int) getResources().getDimension(R.dimen.share_more_dialog_height));
		dialogWindow.setGravity(Gravity.CENTER);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves nothing beyond the superclass state.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void closeShareDialog() {
		dismiss();
	}

}
