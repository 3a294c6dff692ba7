/*
 * Runs the share flow for one video: it shows the normal, inline, list or "more apps" dialog,
 * turns a tapped view or item into an index in appInfoList, and hands the choice to
 * SharingController. appInfoList, selectedSharingApp and waitingForDownload are shared between the
 * dialogs, the click listeners and the download callbacks. A show method or doAdaptableSharing
 * must fill appInfoList before any click handler runs. When an app needs the file and the download
 * has not finished, the share is deferred until notifyDownloadComplete or
 * shareAsLinkAfterDownloadFailed.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.video.ShareVideoDialog;
import com.galsalio.sdk.ui.video.controllers.VideoListParentInterface;
import com.galsalio.sdk.ui.video.views.InLineShareDialog;
import com.galsalio.sdk.ui.video.views.ListSharingDialog;
import com.galsalio.sdk.ui.video.views.MoreAppListSharingDialog;

import java.util.ArrayList;
import java.util.List;

public class SharingDialogController implements ShareVideoDialog.Callbacks {
	static final String TAG = "ListItem.SharingDialogController";

	Context context;
	FragmentManager fragmentManager;
	VideoListItemController listItemController;
	VideoData video;

	SharingController mainShareController;

	/**
	 * Number of apps shown in the short inline list returned by getBasicAppList.
	 */
	final int inLineSharingListSize = 3;
	List<SharingAppInfo> appInfoList;
	private SharingAppInfo selectedSharingApp;

	private boolean waitingForDownload = false;
	private VideoListParentInterface videoState;

	public interface CloseableShareDialog {
		void closeShareDialog();
	}
	/**
	 * The dialog that closeCurrentDialog dismisses; each show method replaces it, except
	 * showNormalDialog, which leaves it unchanged.
	 */
	CloseableShareDialog currentOpenShareDialog;

	public SharingDialogController(FragmentActivity activity, VideoData video, SharingController sharingController) {
		this.video = video;
		context = activity;
		fragmentManager = activity.getFragmentManager();
		listItemController = new VideoListItemController(activity);

		mainShareController = sharingController;
	}

	/**
	 * Sets videoState, which onShareFile and onShareLink need later. A link counts as available if
	 * the video is published or has expiry time left. For example, an unpublished video with
	 * mExpiryTime 0 and a finished download skips straight to onShareFile. The choice dialog is
	 * shown only when both options exist.
	 */
	public void showNormalDialog(long mExpiryTime, VideoListParentInterface mVideoState) {
		appInfoList = mainShareController.getAppInfoList(video);
		videoState = mVideoState;

		if (listItemController != null && video != null) {
			boolean isShareFileAvailable = video.isDownloadComplete();
			boolean isShareLinkAvailable = video.isPublished() || mExpiryTime > 0;

			Log.i(TAG, "onShare - file available=" + isShareFileAvailable + " link available=" + isShareLinkAvailable +
					"  link time left=" + mExpiryTime);

			if(isShareFileAvailable && isShareLinkAvailable) {
				ShareVideoDialog shareDialog = new ShareVideoDialog(video, this);
				showDialog(shareDialog, "NormalDialog");
				GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEO_SHARE_DIALOG);
			} else if(isShareLinkAvailable) {
				onShareLink();
			} else if (isShareFileAvailable) {
				onShareFile();
			} else {
				Log.e(TAG, "No sharing options available!");
			}
		}
	}

	public void showInLineDialog(InLineShareDialog inLineDialog) {
		appInfoList = mainShareController.getAppInfoList(video);
		currentOpenShareDialog = inLineDialog;
		inLineDialog.toggleDialogVisibility(this);
		trackCustomDialogOpened();
	}

	public void showListDialog() {
		appInfoList = mainShareController.getAppInfoList(video);
		ListSharingDialog listSharingDialog = ListSharingDialog.newInstance(this);
		currentOpenShareDialog = listSharingDialog;
		showDialog(listSharingDialog, "ListDialog");
		trackCustomDialogOpened();
	}


	public void populateMoreApp() {
		Log.d(TAG, "populateMoreApp");

		MoreAppListSharingDialog moreSharingDialog = MoreAppListSharingDialog.newInstance(this);
		currentOpenShareDialog = moreSharingDialog;
		showDialog(moreSharingDialog, "MoreDialogs");
	}

	@Override
	public void onShareFile() {
		trackFileDialogOpened();
		// Registers for the share result before the app list opens.
		videoState.listenForShareResponse(video.getId());
		populateMoreApp();
	}

	@Override
	public void onShareLink() {
		trackLinkDialogOpened();
		videoState.listenForShareResponse(video.getId());
		populateMoreApp();
	}

	private void trackFileDialogOpened() {
		GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEO_SHARE_FILE);
		GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.video_share_file, video.getId()));
	}

	private void trackLinkDialogOpened() {
		GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEO_SHARE_LINK);
		GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.video_share_link, video.getId()));
	}

	private void trackCustomDialogOpened() {
		GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEO_SHARE_CUSTOM);
	}

	/**
	 * Finds which app a tapped view stands for. Image buttons are matched by their tag against the
	 * app id. Other views are matched by the tag of their name child against the app type name.
	 * Returns -1 when nothing matches, so callers must check for it.
	 */
	public int getViewPosition(View view) {
		for (int i = 0; i < appInfoList.size(); i++) {
			SharingAppInfo item = appInfoList.get(i);
			if (view instanceof ImageButton && item.getId().equals(view.getTag())
					|| !(view instanceof ImageButton) && item.getType().name().equals(
					view.findViewById(R.id.sharing_list_item_name).getTag())) {
				return i;
			}
		}
		return -1;
	}

	public View.OnClickListener btnShareListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int position = getViewPosition(view);
			if (position != -1)
				completeSharingProcess(position);
		}
	};

	public SharingDialogAdapter.onRecyclerViewItemClickListener listShareListener = new SharingDialogAdapter.onRecyclerViewItemClickListener() {
		@Override
		public void onItemClickListener(View view, SharingAppInfo appInfo) {
			int position = appInfoList.indexOf(appInfo);
			Log.d(TAG, "shareListener onClick - " + position);
			if (position != -1)
				completeSharingProcess(position);
		}
	};

	/**
	 * If the app needs the file and the download is incomplete, the download is started and the
	 * choice is kept in selectedSharingApp for notifyDownloadComplete. Otherwise the share runs at
	 * once.
	 */
	private void completeSharingProcess(int position) {
		selectedSharingApp = appInfoList.get(position);
		if (currentOpenShareDialog != null) {
			closeCurrentDialog();
		}

		if (mainShareController.shareRequiresVideoDownloaded(selectedSharingApp) && !video.isDownloadComplete()
				&& listItemController != null) {
			waitingForDownload = true;
			listItemController.downloadVideo(video);
		} else {
			mainShareController.doShare(video, selectedSharingApp);
			closeCurrentDialog();
		}
	}

	/**
	 * Shares only if a deferred share is pending, clearing the flag first so a repeated
	 * notification does not share twice.
	 */
	public void notifyDownloadComplete() {
		Log.d(TAG, "notifyDownloadComplete - " + waitingForDownload + " - " + video.getLocalUriStr());
		if (waitingForDownload) {
			waitingForDownload = false;
			mainShareController.doShare(video, selectedSharingApp);
		}
	}

	public void notifyDownloadCancelled() {
		Log.d(TAG, "notifyDownloadCancelled - " + waitingForDownload);
		waitingForDownload = false;
	}

	public boolean isWaitingForDownload() {
		return waitingForDownload;
	}

	public boolean canShareAsLinkInstead() {
		return selectedSharingApp.canSendLink;
	}

	/**
	 * Clears canSendFile on the stored app, so doShare takes the link route instead of the missing
	 * file.
	 */
	public void shareAsLinkAfterDownloadFailed() {
		Log.d(TAG, "shareAsLinkAfterDownloadFailed");
		waitingForDownload = false;
		selectedSharingApp.canSendFile = false;
		mainShareController.doShare(video, selectedSharingApp);
	}

	/**
	 * Reloads the list and shares through the first app whose type name equals adaptableAppType.
	 * With no match nothing happens.
	 */
	public void doAdaptableSharing(String adaptableAppType) {
		appInfoList = mainShareController.getAppInfoList(video);
		for (int i = 0; i < appInfoList.size(); i++) {
			SharingAppInfo info = appInfoList.get(i);
			if (info.getType().toString().equals(adaptableAppType)) {
				completeSharingProcess(i);
				break;
			}
		}
	}

	/**
	 * With more than three apps it returns a copy of the first three. Otherwise it returns the
	 * list itself, which may be null.
	 */
	public List<SharingAppInfo> getBasicAppList() {
		return (appInfoList != null && appInfoList.size() > inLineSharingListSize)
				? new ArrayList<>(appInfoList.subList(0, inLineSharingListSize))
				: appInfoList;
	}

	public List<SharingAppInfo> getAppList() {
		return appInfoList;
	}

	/**
	 * Removes any fragment with the same tag so the same dialog does not stack. The
	 * IllegalStateException from show, which can occur once the activity has saved its state, is
	 * logged instead of thrown.
	 */
	public void showDialog(DialogFragment fragment, String tag) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(tag);
		if (prev != null) ft.remove(prev);
		ft.addToBackStack(null);

		try {
			fragment.show(ft, tag);
			Log.d(TAG, "showDialog - " + tag);
		} catch (IllegalStateException e) {
			Log.w(TAG, "showDialog - could not show dialog - " + tag + ": " + e);
		}
	}

	public View.OnClickListener moreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "moreListener onClick");
			closeCurrentDialog();
			populateMoreApp();
		}
	};

	public View.OnClickListener copyLink = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mainShareController.copyToCliboardWithTracking(video);
			closeCurrentDialog();
		}
	};


	public void closeCurrentDialog() {
		Log.d(TAG, "closeCurrentDialog");
		if (currentOpenShareDialog != null) {
			currentOpenShareDialog.closeShareDialog();
		}
	}

	/**
	 * Clearing the flag and the selection makes a later download completion do nothing.
	 */
	public void cancelSharing() {
		closeCurrentDialog();
		waitingForDownload = false;
		selectedSharingApp = null;
	}
}
