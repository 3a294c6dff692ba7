/*
 * Builds a centred dialog with no title that lists the controller's basic share apps in a vertical
 * RecyclerView. The adapter adds chat, copy-link and show-more entries to that list. The
 * controller passed to newInstance supplies both the app list and the click listener, so it must
 * be set before onCreateView. Any pause dismisses the dialog.
 */
package com.galsalio.sdk.ui.video.views;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.ui.video.adapters.SharingDialogAdapter;
import com.galsalio.sdk.ui.video.controller.SharingDialogController;

import java.util.List;

public class ListSharingDialog extends DialogFragment implements SharingDialogController.CloseableShareDialog {

	public List<SharingAppInfo> mAppInfoList;

	private SharingDialogController mSharingDialogController;
	private SharingDialogAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private TextView mTitle;
	private RecyclerView.LayoutManager mLayoutManager;

	public static ListSharingDialog newInstance(SharingDialogController Controller) {
		ListSharingDialog listSharingDialog = new ListSharingDialog();
		listSharingDialog.mSharingDialogController = Controller;
		return listSharingDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAppInfoList = mSharingDialogController.getBasicAppList();
		View view = inflater.inflate(R.layout.dialog_sharing, container, false);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.app_list_recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mTitle = (TextView) view.findViewById(R.id.txt_share);
		mTitle.setText(R.string.abc_shareactionprovider_share_with);

		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		mAdapter = new SharingDialogAdapter(getActivity(), mSharingDialogController, mAppInfoList, SharingDialogAdapter.LIST_LAYOUT);
		mRecyclerView.setAdapter(mAdapter);

		// The chat entry goes in at index 0, copy link at index 4 and show more after the rest,
		// all through the adapter.
		mAdapter.addGalsalioChatButton(0);
		mAdapter.addCopyLinkButton(4);
		mAdapter.addShowMoreButton();

		// requestFeature has to run before the dialog's content is set, which DialogFragment does
		// after onCreateView returns.
		setProperties();

		mAdapter.onItemClickListener(mSharingDialogController.listShareListener);

		return view;
	}

	private void setProperties() {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismissing on pause means the dialog never comes back on resume; any exception from
		// dismiss is dropped.
		try {
			dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The window size comes from dimension resources and is applied again each time the
		// fragment resumes.
		Window dialogWindow = getDialog().getWindow();

		dialogWindow.setLayout((int) getResources().getDimension(R.dimen.sharing_dialog_width), (int) getResources().getDimension(R.dimen.sharing_dialog_height));
		dialogWindow.setGravity(Gravity.CENTER);

	}

	@Override
	public void closeShareDialog() {
		dismiss();
	}

}
