/*
 * Runs the share flow for one video: it loads the share targets, opens one of several dialogs, and
 * turns the user's pick into a share event on the video event bus. A pick from any listener or
 * from doAdaptableSharing ends in shareToApp, which either posts the event at once or starts a
 * download and waits. The download outcome must then be reported through notifyDownloadComplete,
 * notifyDownloadCancelled or shareAsLinkAfterDownloadFailed.
 */
package com.galsalio.sdk.ui.video.controller;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.video.ShareVideoDialog;
import com.galsalio.sdk.ui.video.adapters.SharingDialogAdapter;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoShareEvent;
import com.galsalio.sdk.ui.video.views.InLineShareDialog;
import com.galsalio.sdk.ui.video.views.ListSharingDialog;
import com.galsalio.sdk.ui.video.views.MoreAppListSharingDialog;

import java.util.ArrayList;
import java.util.List;

public class SharingDialogController implements ShareVideoDialog.Callbacks{

    private static final String TAG = "ListItem.SharingDialogController";
    
    /**
     * Largest list getBasicAppList returns.
     */
    private static final int IN_LINE_SHARING_LIST_SIZE = 2;
    
    private FragmentManager mFragmentManager;
    
    private Context mContext;
    
    /**
     * Reloaded by every show call except populateMoreApp, and by doAdaptableSharing;
     * inlineShareListener indexes the last loaded list, so a load must come first.
     */
    private List<SharingAppInfo> mAppInfoList;
    
    VideoData video;
    
    /**
     * Set when shareToApp starts a download; cleared when the outcome is reported or sharing is
     * cancelled.
     */
    private boolean mWaitingForDownload = false;
    
    /**
     * Kept until the download finishes so the deferred event can still name it.
     */
    private SharingAppInfo mSelectedSharingApp;
    
    private String mSource;
    
    private VideoListItemController mListItemController;
    
    /**
     * Set by the inline, list and more paths but not for ShareVideoDialog; SharingDialogHelper
     * reads its type to size icons and titles.
     */
    public  CloseableShareDialog currentOpenShareDialog ;

    
    public SharingDialogController(FragmentActivity activity, VideoData video, String source) {
        this.video=video;
        mContext = activity;
        mFragmentManager = activity.getFragmentManager();
        mListItemController = new VideoListItemController(activity);
        mSource = source;
    }


    public interface CloseableShareDialog{
        public void closeShareDialog();
    }

    
    /**
     * A positive mExpiryTime counts as a link even for an unpublished video. Both options open the
     * chooser, one option skips straight to its handler, and none only logs. Example: a
     * downloaded, unpublished video with mExpiryTime 0 has a file only, so onShareFile runs.
     */
    public void showNormalDialog(long mExpiryTime) {
        mAppInfoList = SharingController.getAppInfoList(mContext, video);
        if(mListItemController!=null&&video!=null){
            boolean isShareFileAvailable = video.isDownloadComplete();
            boolean isShareLinkAvailable = video.isPublished() || mExpiryTime > 0;
            DefaultLogger.i(TAG, "onShare" + " - file available=" + isShareFileAvailable
                    + " link available=" + isShareLinkAvailable + "  link time left=" + (mExpiryTime));
            if (isShareFileAvailable && isShareLinkAvailable) {
                ShareVideoDialog shareDialog = new ShareVideoDialog(video, this);
                showDialog(shareDialog, "NormalDialog");
                GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEO_SHARE_DIALOG);
            } else if (isShareLinkAvailable) {
                onShareLink();
            } else if (isShareFileAvailable) {
                onShareFile();
            } else {
                DefaultLogger.e(TAG, "No sharing options available!" );
            }
        }
       
    }

    /**
     * The list is loaded first so that inlineShareListener and getBasicAppList have one to work
     * with.
     */
    public void showInLineDialog(InLineShareDialog inLineDialog) {
        mAppInfoList = SharingController.getAppInfoList(mContext, video);
        currentOpenShareDialog = inLineDialog;
        inLineDialog.toggleDialogVisibility(this);
        trackCustomDialogOpened();
    }


    public void showListDialog() {
        mAppInfoList = SharingController.getAppInfoList(mContext, video);
        ListSharingDialog listSharingDialog = ListSharingDialog.newInstance(this);
        currentOpenShareDialog =listSharingDialog;
        showDialog(listSharingDialog, "ListDialog");
        trackCustomDialogOpened();
    }

    public void populateMoreApp() {
        DefaultLogger.d(TAG,"populateMoreApp");
        MoreAppListSharingDialog moreSharingDialog = MoreAppListSharingDialog.newInstance(this);
        currentOpenShareDialog = moreSharingDialog;
        showDialog(moreSharingDialog, "MoreDialogs");
    }


    

    /**
     * Callback for ShareVideoDialog, also called directly by showNormalDialog; file and link both
     * open the more dialog and differ only in the tracked event.
     */
    @Override
    public void onShareFile() {
        trackFileDialogOpened();
        populateMoreApp();
    }

    @Override
    public void onShareLink() {
        trackLinkDialogOpened();
        populateMoreApp();
    }

   
    private void trackFileDialogOpened(){
        
        GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEO_SHARE_FILE);
    }
   
    private void trackLinkDialogOpened(){
        GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEO_SHARE_LINK);
    }
    
    private void trackCustomDialogOpened(){
        GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEO_SHARE_CUSTOM);
    }
    

    private void completeSharingApp(SharingAppInfo sharingAppInfo){
        mSelectedSharingApp = sharingAppInfo;
        shareToApp();
    }
    
    private void completeSharingProcess(int position) {
        mSelectedSharingApp = mAppInfoList.get(position);
        shareToApp();
    }

    /**
     * The open dialog is closed first so it is gone whether the share posts now or waits. A
     * download starts only if the app needs the file, the video is not downloaded yet and a list
     * item controller exists; otherwise the event posts now.
     */
    private void shareToApp() {
        if(currentOpenShareDialog!=null) {
            closeCurrentDialog();
        }
        if (SharingController.shareRequiresVideoDownloaded(mSelectedSharingApp)
                && !video.isDownloadComplete() && mListItemController != null) {
            mWaitingForDownload = true;
            mListItemController.downloadVideo(video);
        } else {
            sendShareEvent(video, mSelectedSharingApp, mSource);
            closeCurrentDialog();
        }
    }


    /**
     * Clears the flag before posting, so a repeated report cannot post twice; a report with
     * nothing pending only logs.
     */
    public void notifyDownloadComplete() {
        DefaultLogger.d(TAG, "notifyDownloadComplete - " + mWaitingForDownload + " - " + video.getLocalUriStr());
        if (mWaitingForDownload) {
            mWaitingForDownload = false;
            sendShareEvent(video, mSelectedSharingApp, mSource);
        }
    }

  
    public void notifyDownloadCancelled() {
        DefaultLogger.d(TAG, "notifyDownloadCancelled - "  + mWaitingForDownload);
        mWaitingForDownload = false;
    }

   
    public boolean isWaitingForDownload() {
        return mWaitingForDownload;
    }


    /**
     * Needs a pick made through shareToApp; cancelSharing sets the selection to null.
     */
    public boolean canShareAsLinkInstead() {
        return mSelectedSharingApp.canSendLink;
    }


 
    /**
     * Switches file sending off on the picked app before posting; when the pick came from the
     * list, this also changes the shared entry in mAppInfoList.
     */
    public void shareAsLinkAfterDownloadFailed() {
        DefaultLogger.d(TAG, "shareAsLinkAfterDownloadFailed");
        
        mWaitingForDownload = false;
        mSelectedSharingApp.canSendFile = false;
        sendShareEvent(video, mSelectedSharingApp, mSource);
    }



    /**
     * Shares to the first app whose type string equals adaptableAppType exactly; with no match
     * nothing happens.
     */
    public void doAdaptableSharing(String adaptableAppType) {
        mAppInfoList = SharingController.getAppInfoList(mContext, video); 
        for (int i = 0; i < mAppInfoList.size(); i++) {
            SharingAppInfo info = mAppInfoList.get(i);
            if (info.getType().toString().equals(adaptableAppType)) {
                completeSharingProcess(i);
                break;
            }
        }
    }
    
  
    public View.OnClickListener inlineShareListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            // Views carry their SharingAppInfo as tag; a tag that indexOf cannot find in the
            // current list is ignored.
            SharingAppInfo appInfo=(SharingAppInfo) view.getTag();
            int position = mAppInfoList.indexOf(appInfo);
            if (position != -1) {
                completeSharingProcess(position);
            }
        }
    };
    
    public SharingDialogAdapter.onRecyclerViewItemClickListener listShareListener = new SharingDialogAdapter.onRecyclerViewItemClickListener() {

        @Override
        public void onItemClickListener(View v, SharingAppInfo sharingAppInfo) {
            completeSharingApp(sharingAppInfo);
        }
    };
    
    public View.OnClickListener moreListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DefaultLogger.d(TAG,"moreListener onClick");
            
            GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.SHARE_MORE());
            // The old dialog closes before the more dialog opens, so currentOpenShareDialog ends
            // on the new one.
            closeCurrentDialog();
            populateMoreApp();
        }
    };


    public List<SharingAppInfo> getBasicAppList() {
        // Example: five apps give a new list of the first two; two or fewer return mAppInfoList
        // itself, and null stays null.
        if(mAppInfoList!=null&&mAppInfoList.size()>IN_LINE_SHARING_LIST_SIZE){
            return new ArrayList<SharingAppInfo>(mAppInfoList.subList(0, IN_LINE_SHARING_LIST_SIZE));
        } else {
            return mAppInfoList;
        }
    }
    
    public List<SharingAppInfo> getAppList() {
        return mAppInfoList;
       
    }
    /**
     * A fragment already shown under the same tag is removed in the same transaction, so repeated
     * calls do not stack. show commits, which throws IllegalStateException once the activity has
     * saved its state; that case is logged and the dialog is not shown.
     */
    public void showDialog(DialogFragment fragment, String tag) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment prev = mFragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        try{
            fragment.show(ft, tag);
            DefaultLogger.d(TAG, "showDialog - " + tag);    
        } catch (IllegalStateException e){
            DefaultLogger.e(TAG, "showDialog - could not show dialog - " + tag + ": ", e);
        }   
    }

    
    public void closeCurrentDialog() {
        DefaultLogger.d(TAG,"closeCurrentDialog");
        if(currentOpenShareDialog!=null){
            currentOpenShareDialog.closeShareDialog();
        }
    }


    /**
     * Dropping the flag and the selection means a later download completion posts nothing.
     */
    public void cancelSharing() {
        closeCurrentDialog();
        mWaitingForDownload=false;
        mSelectedSharingApp = null;
    }
    
    private void sendShareEvent(VideoData video, SharingAppInfo selectedSharingApp, String source) {
        VideoEventBus.get().post(new VideoShareEvent(VideoShareEvent.EventType.SHARE, video, selectedSharingApp, source));
    }
    
    /**
     * Clipboard and chat events carry only the video, without app or source.
     */
    private void sendCipboardEvent(VideoData video){
    	VideoEventBus.get().post(new VideoShareEvent(VideoShareEvent.EventType.CLIPBOARD, video));
    }
    
    private void sendToGalsalioChatEvent(VideoData video){
    	VideoEventBus.get().post(new VideoShareEvent(VideoShareEvent.EventType.ZOOBECHAT, video));
    }

    public View.OnClickListener copyLink = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendCipboardEvent(video);
            closeCurrentDialog();
        }
    };
    
    public View.OnClickListener shareToGalsalioChat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendToGalsalioChatEvent(video);
            closeCurrentDialog();
        }
    };

}
