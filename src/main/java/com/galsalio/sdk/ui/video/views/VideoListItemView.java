/*
 * A list card that shows one video with its player, title, tags, author, like count and action
 * buttons, and turns taps, download callbacks, like results and playback events into UI updates.
 * setVideo binds a VideoData: it resets per-video state, creates a fresh LikeUnlikeTimer, passes
 * the video to a VideoItemEventHandler that carries out the actions, then reads the download state
 * from VideoDownloadService and refreshes text, buttons and overlays. One shared click listener
 * sends every button to an onX method. getDisplayMode picks private, user-published or community,
 * and that choice decides which controls are visible. A cardFocused flag records user interaction
 * so that scrolling or unfocus can stop playback and close sharing.
 */
package com.galsalio.sdk.ui.video.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedCircularImageView;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.controller.LikeUnlikeTimer;
import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.service.VideoDownloadService;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.PreviewVideoView;
import com.galsalio.sdk.ui.base.VideoViewHelper;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;
import com.galsalio.sdk.ui.video.controller.SharingDialogController;
import com.galsalio.sdk.ui.video.events.FollowUserEvent;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoItemEventHandler;
import com.galsalio.sdk.ui.widgets.TooltipTextView;
import com.galsalio.sdk.ui.widgets.GalsalioEditText;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.NetworkUtils;
import com.galsalio.sdk.utils.SharedPrefsCounter;
import com.galsalio.sdk.utils.TagUtil;
import com.galsalio.sdk.utils.TimeAgo;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.RequestPermissionEvent;
import com.galsalio.sdk.utils.ottoevents.UpdateHeaderEvent;
import com.galsalio.sdk.utils.ottoevents.UsernameClickedEvent;
import com.galsalio.sdk.utils.permissions.AppPermissions;
import com.galsalio.sdk.video.VideoDownloadState;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Card view for a single video
 */
public class VideoListItemView extends FrameLayout
        implements TextView.OnEditorActionListener,
        IVideoController.Listener,
        LikeUnlikeTimer.Callbacks,
        VideoItemEventHandler.VideoItemEventHandlerCallback,
        TagUtil.TagClickListener {

    /**
     * Log tag passed to every DefaultLogger call in this view.
     */
    private final static String TAG = DefaultLogger.makeLogTag(VideoListItemView.class);

    /**
     * SharedPrefsCounter keys that count how often the clone and share tooltips were considered;
     * both tooltips appear only while their count is below two.
     */
    private final static String KEY_PREFS_CLONE_TOOLTIP_COUNT = "KEY_PREFS_CLONE_TOOLTIP_COUNT";
    private final static String KEY_PREFS_SHARE_TOOLTIP_COUNT = "KEY_PREFS_SHARE_TOOLTIP_COUNT";

    /**
     * Video currently bound, or null before the first setVideo and after clearCurrentVideo.
     * setVideo compares it by reference to decide whether the recycled card now holds a different
     * video.
     */
    private VideoData video;

    private GalsalioEditText mTitleView;
    private TextView mTagView;
    private TextView timeView;
    private ExtendedCircularImageView userIcon;

    private ImageButton mBtnLike;
    private ImageButton mBtnNew;
    private ImageButton mBtnShare;
    private ImageButton mBtnDownload;
    private ImageButton mBtnEdit;
    private ImageButton mBtnDelete;
    private ImageButton mBtnReport;
    private ImageButton mBtnClone;
    private ImageButton mBtnFollow;
    private ImageButton mBtnPublish;
    private ImageButton mBtnMore;

    /**
     * Publish button inside the private-mode holder; the click listener sends it to onPublish,
     * like the other publish controls.
     */
    private ImageButton mBtnPubMore;

    /**
     * Player created once in initVideoView inside videoHolder; its controller reports playback
     * events back to this view through IVideoController.Listener.
     */
    private PreviewVideoView videoView;
    private IVideoController videoController;
    private FrameLayout videoHolder;

    /**
     * Overlay shown while updateDownloadDialog reports a download in progress; a touch listener
     * that consumes every touch keeps it from reaching the player.
     */
    private View downloadingOverlay;
    /**
     * "Tap to download" overlay, also referenced as tapToDownloadBtn, so a click anywhere on it
     * resumes the download.
     */
    private View startDownloadOverlay;
    private View mShareBigBtn;
    private View mNewBigBtn;

    private View cardView;
    private TextView username;

    // popup menu - button and options
    private MoreOptsDialog moreOptsMenu;
    /**
     * Option rows of the more-options dropdown; they share btnListener with the visible buttons,
     * so a row and its matching button run the same action.
     */
    private LinearLayout mSmallBtnHolder;
    private LinearLayout mEditOpt;
    private LinearLayout mCloneOpt;
    private LinearLayout mReportOpt;
    private LinearLayout mDeleteOpt;
    private LinearLayout mDwnOpt;
    private LinearLayout mFollowOpt;
    private LinearLayout mPublishOpt;

    private TooltipTextView cloneTooltip;
    private TooltipTextView shareTooltip;
    private TooltipTextView likeTooltip;
    private TooltipTextView downloadTooltip;
    private TooltipTextView reportTooltip;
    private TooltipTextView publishTooltip;

    private TextView publishedTag;
    private TextView privateTag;
    private TextView featuredTag;

    /**
     * Source label passed to the sharing controller and to view tracking; set through setSource
     * before the card is used.
     */
    private String mSource;
    /**
     * Category id passed to the event handler and to adaptable sharing; replaced on every
     * setVideo.
     */
    private String mListCategoryID;

    /**
     * Created anew for each bound video; the view feeds it taps and server results, and it calls
     * back doLike, doUnlike and updateButton.
     */
    private LikeUnlikeTimer mLikeTimer;
    /**
     * Reset in clearCurrentVideo, so view tracking fires at most once per bound video.
     */
    private boolean mHasVideoBeenPlayed = false;

    /**
     * Set in initVideoView; used for toasts, tags and shared prefs.
     */
    Context context;
    /**
     * Built from the displayed username in setVideoUser; onUsername reads it to open the owner's
     * profile.
     */
    private GalsalioUser videoOwner;
    private TextView likesView;

    /**
     * Autoplay flag handed to the player only when a finished download switches it to the local
     * file.
     */
    private boolean mAutoPlay;

    /**
     * Last reported download percent; updateDownloadDialog writes it into the progress bar. It is
     * 0 unless the service reports an active download.
     */
    private int mPercent = 0;

    /**
     * Executes the card's actions (like, clone, download, report, publish, follow dialog) for the
     * bound video; registered on the event bus while attached.
     */
    private VideoItemEventHandler controller = new VideoItemEventHandler(this);

    /**
     * Never null after any setter here, because each one replaces a null status with NONE before
     * redrawing.
     */
    private VideoDownloadState.Status downloadStatus = VideoDownloadState.Status.NONE;

    private View mPrivateBtnHolder; // private btn holder
    private InLineShareDialog inLineShareDialog;

    /**
     * ViewStub inflated only inside the Messenger share flow; the inflated view and the app type
     * are kept for onAdaptableShare.
     */
    private ViewStub adaptableShareBtn;

    private FrameLayout inflatedAdaptableShareBtn;
    private String adaptableAppType;

    /**
     * Host activity, replaced on every setVideo and so null before the first bind; dialogs,
     * permission checks and navigation depend on it.
     */
    private FragmentActivity parentActivity;

    /**
     * There are 3 types of video cards we can show:
     * PRIVATE - video create on this device
     * USER_PUBLISHED - published by this device's user
     * COMMUNITY - published by someone else
     */
    public enum CardDisplayMode {
        PRIVATE,
        USER_PUBLISHED,
        COMMUNITY
    }

    /**
     * Each constructor chains to the three-argument form; child views are looked up later in
     * onFinishInflate.
     */
    public VideoListItemView(Context context) {
        this(context, null);
    }

    public VideoListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registers the handler and this view so their @Subscribe methods, such as onFollowEvent,
        // receive bus events only while the card is attached.
        super.onAttachedToWindow();
        
        VideoEventBus.get().register(controller);
        VideoEventBus.get().register(this);
    
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters both in the same pairing; a detached card stops receiving follow events
        // until it is attached again.
        super.onDetachedFromWindow();
        VideoEventBus.get().unregister(controller);
        VideoEventBus.get().unregister(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child lookups by id; several later calls check for null (timeView, moreOptsMenu,
        // cloneTooltip), so a layout without those ids still inflates.
        videoHolder = (FrameLayout) findViewById(R.id.video_holder);
        mSmallBtnHolder = (LinearLayout) findViewById(R.id.small_btns_holder);
        mPrivateBtnHolder = findViewById(R.id.private_mode_btn_holder);
        mTitleView = (GalsalioEditText) findViewById(R.id.videoTitle);
        mTagView = (TextView) findViewById(R.id.videoTags);
        userIcon = (ExtendedCircularImageView) findViewById(R.id.user_thumbnail_imageview);
        timeView = (TextView) findViewById(R.id.timeAgo);
        likesView = (TextView) findViewById(R.id.numLikes);

        // buttons at the bottom
        mBtnShare = (ImageButton) findViewById(R.id.btnShare);
        mBtnNew = (ImageButton) findViewById(R.id.btnNew);
        mBtnDownload = (ImageButton) findViewById(R.id.btnDwn);
        mBtnPublish = (ImageButton) findViewById(R.id.btnPublish);

        mBtnMore = (ImageButton) findViewById(R.id.btnMore);

        mBtnEdit = (ImageButton) findViewById(R.id.btnEdit);

        mBtnLike = (ImageButton) findViewById(R.id.btnLike);

        mBtnDelete = (ImageButton) findViewById(R.id.btnDelete);
        mBtnReport = (ImageButton) findViewById(R.id.btnReport);
        mBtnClone = (ImageButton) findViewById(R.id.btnClone);
        mBtnFollow = (ImageButton) findViewById(R.id.btnFollow);

        cardView = findViewById(R.id.card_view);
        username = (TextView) findViewById(R.id.author_username);

        // For private mode
        mShareBigBtn = findViewById(R.id.share_big_btn);
        mNewBigBtn = findViewById(R.id.new_big_btn);
        mBtnPubMore = (ImageButton) findViewById(R.id.btnPublishMore);

        downloadingOverlay = findViewById(R.id.downloading_overlay);
        startDownloadOverlay = findViewById(R.id.start_download_overlay);
        // Alias used by btnListener: a click on the whole start-download overlay resumes the
        // download.
        tapToDownloadBtn = startDownloadOverlay;

        // tooltips
        cloneTooltip = (TooltipTextView) findViewById(R.id.tooltip_clone);
        shareTooltip = (TooltipTextView) findViewById(R.id.tooltip_share);
        likeTooltip = (TooltipTextView) findViewById(R.id.tooltip_like);
        downloadTooltip = (TooltipTextView) findViewById(R.id.tooltip_download);
        reportTooltip = (TooltipTextView) findViewById(R.id.tooltip_report);

        // Video card tags
        publishedTag = (TextView) findViewById(R.id.publishedTag);
        privateTag = (TextView) findViewById(R.id.privateTag);
        featuredTag = (TextView) findViewById(R.id.featuredTag);

        inLineShareDialog = (InLineShareDialog) findViewById(R.id.share_overlay);

        adaptableShareBtn = (ViewStub) findViewById(R.id.adaptable_share_btn);

        moreOptsMenu = (MoreOptsDialog) findViewById(R.id.moreOptsDropdown);

        // All click wiring happens only when the layout has the more-options dropdown. Without it
        // the buttons stay inert and setVideo skips updateButtons.
        if (moreOptsMenu != null) {
            mEditOpt = (LinearLayout) moreOptsMenu.findViewById(R.id.editMenuOpt);
            mReportOpt = (LinearLayout) moreOptsMenu.findViewById(R.id.reportMenuOpt);
            mCloneOpt = (LinearLayout) moreOptsMenu.findViewById(R.id.cloneMenuOpt);
            mDwnOpt = (LinearLayout) moreOptsMenu.findViewById(R.id.dwnMenuOpt);
            mDeleteOpt = (LinearLayout) moreOptsMenu.findViewById(R.id.deleteMenuOpt);
            mFollowOpt = (LinearLayout) moreOptsMenu.findViewById(R.id.followMenuOpt);
            mPublishOpt = (LinearLayout) moreOptsMenu.findViewById(R.id.publishMenuOpt);

            moreOptsMenu.initVideoOpts(); // inflate video opt views into holder

            // Set up interactions
            mShareBigBtn.setOnClickListener(btnListener);
            mBtnPubMore.setOnClickListener(btnListener);
            mNewBigBtn.setOnClickListener(btnListener);

            mBtnShare.setOnClickListener(btnListener);
            mBtnNew.setOnClickListener(btnListener);
            mBtnDownload.setOnClickListener(btnListener);
            mBtnEdit.setOnClickListener(btnListener);
            mBtnLike.setOnClickListener(btnListener);
            mBtnDelete.setOnClickListener(btnListener);
            mBtnReport.setOnClickListener(btnListener);
            mBtnFollow.setOnClickListener(btnListener);
            tapToDownloadBtn.setOnClickListener(btnListener); // inflated in downloadoverlay
            adaptableShareBtn.setOnClickListener(btnListener);

            mBtnPublish.setOnClickListener(btnListener);
            mBtnMore.setOnClickListener(btnListener);
            mEditOpt.setOnClickListener(btnListener);
            mReportOpt.setOnClickListener(btnListener);
            mCloneOpt.setOnClickListener(btnListener);
            mDwnOpt.setOnClickListener(btnListener);
            mDeleteOpt.setOnClickListener(btnListener);
            mFollowOpt.setOnClickListener(btnListener);
            mPublishOpt.setOnClickListener(btnListener);
            mBtnClone.setOnClickListener(btnListener);
            publishedTag.setOnClickListener(btnListener);
            cardView.setOnClickListener(btnListener);
            username.setOnClickListener(btnListener);
            privateTag.setOnClickListener(btnListener);

            // Enter or Done in the title field reaches onEditorAction, which saves the title.
            mTitleView.setOnEditorActionListener(this);

            // make sure overlay blocks all touches
            downloadingOverlay.setOnTouchListener(dummyTouchListener);
        }

        // Runs after every lookup because initVideoView needs videoHolder and checkCurrentMode
        // needs the adaptable share stub.
        initVideoView(getContext());
        checkCurrentMode();
    }

    /**
     * Go to uploader profile
     */
    private void onUsername() {
        // Posts UsernameClickedEvent only for an owner with a non-empty username, and not when the
        // host is already a UserProfileActivity, so a profile is not opened on top of a profile.
        if (videoOwner != null && videoOwner.getUsername() != null &&
                !videoOwner.getUsername().isEmpty() &&
                !(parentActivity instanceof UserProfileActivity)) {
            VideoEventBus.get().post(new UsernameClickedEvent(videoOwner.getUsername()));
        }
    }

    /**
     * Check if user is in a special mode and update UI accordingly
     */
    private void checkCurrentMode() { 
        // update adaptable share button
        if (GalsalioContext.getInstance().getReferralTracker()
                .isUsingShareFlow(ShareApp.FACEBOOK_MESSENGER)) {
            // In the Messenger share flow the stub becomes a Messenger send button; the inflated
            // view is found under its own id and its clicks go to onAdaptableShare.
            adaptableShareBtn.setLayoutResource(R.layout.messenger_button_send_blue_large);
            adaptableShareBtn.inflate();
            adaptableAppType = ShareApp.FACEBOOK_MESSENGER.toString();
            inflatedAdaptableShareBtn = (FrameLayout) findViewById(R.id.adaptable_share_btn_stub);
            inflatedAdaptableShareBtn.setOnClickListener(btnListener);
        }
    }

    /**
     * Add player to card view
     */
    private void initVideoView(Context context) {
        this.context = context;
        // The player is created only when absent, so a repeated call reuses it; the listener and
        // fullscreen handler are attached again each time.
        if (videoView == null) {
            videoView = VideoViewHelper.addVideoViewToHolder(videoHolder, context);
        }
        videoController = videoView.getController();
        videoController.setVideoListener(this);

        videoView.enableFullscreen(true);
        // The fullscreen button goes to onFullscreen, which passes the player's freeze state to
        // the handler.
        videoView.setFullscreenListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFullscreen();
            }
        });
    }

    /**
     * Disable fullscreen button on card view
     */
    public void disableFullScreen() {
        videoView.enableFullscreen(false);
    }

    private void clearCurrentVideo() {
        // Runs before a different video is bound: it finishes the pending like timer, hides
        // tooltips, cancels sharing and detaches the handler, so late callbacks cannot update the
        // next video.
        downloadStatus = VideoDownloadState.Status.NONE;
        if (mLikeTimer != null) {
            mLikeTimer.finishUp();
        }
        // The five tooltips are found together in onFinishInflate, so checking one of them covers
        // all.
        if (cloneTooltip != null) {
            cloneTooltip.hideImmediately();
            shareTooltip.hideImmediately();
            likeTooltip.hideImmediately();
            downloadTooltip.hideImmediately();
            reportTooltip.hideImmediately();
        }
        if (sharingController != null) {
            sharingController.cancelSharing();
            sharingController = null;
        }

        mHasVideoBeenPlayed = false;
        controller.setVideo(null, null);
        video = null;
    }

    /**
     * Set video data for card view
     */
    public void setVideo(VideoData videoData, String listCategoryID, FragmentActivity activity) {
        // A null video is logged and ignored; whatever was bound before stays on the card.
        if (videoData == null) {
            DefaultLogger.e(TAG, "setVideo video is null");
            return;
        }

        if (video == null) {
            DefaultLogger.i(TAG, "setVideo old=null title=" + videoData.getTitle());
        } else {
             DefaultLogger.i(TAG, String.format(
                     "setVideo - equal?=%b ids_equal=%b title=%s user=%b published=%b",
                     (videoData == video),
                     ( video.getId().equals(videoData.getId())),
                     videoData.getTitle(),
                     videoData.isCreatedOnDevice(),
                     videoData.isPublished()));
        }
        mListCategoryID = listCategoryID;
        // Reference comparison: rebinding the same object keeps the timer and only refreshes the
        // stored like value. A different object with the same id still clears the card state and
        // creates a new timer.
        if (video != videoData) {
            clearCurrentVideo();
            // clear the current video to release listeners and save current state
            // so if we get an event when loading a new new video,
            // we don't update the ui of the completely different video

            this.video = videoData;

            // create new like timer
            mLikeTimer = new LikeUnlikeTimer(this);
            mLikeTimer.reset(video.isLiked());
        } else {
            // still update the video like state, because it may be changed async
            mLikeTimer.setStoredValue(videoData.isLiked());
        }

        // The handler and the player's created-on-device flag are refreshed on every call, also
        // for the same video.
        controller.setVideo(videoData, mListCategoryID);
        videoController.setCreatedOnDevice(videoData.isCreatedOnDevice());

        parentActivity = activity;

        // The download status has to be read before updateVideoInfo and updateButtons, since the
        // overlays and the download button depend on downloadStatus.
        retrieveDownloadStatus();
        updateVideoInfo();

        // Without the dropdown layout, button states and menu entries are left unchanged.
        if (moreOptsMenu != null) {
            updateButtons();
            moreOptsMenu.populateMoreOptsMenu(videoData);
        }
    }

    /**
     * Logic for retrieving the dislay mode (public, private, unpublished)
     * for this video
     */
    public static CardDisplayMode getDisplayMode(VideoData video) {
        // A device-created video is USER_PUBLISHED once published, otherwise PRIVATE. Any other
        // video is compared with the current Parse username, which is null when logged out; it is
        // USER_PUBLISHED when isPublishedBy matches, else COMMUNITY.
        CardDisplayMode displayMode;
        if(video.isCreatedOnDevice()) {
            displayMode = (video.isPublished()
                    ? CardDisplayMode.USER_PUBLISHED
                    : CardDisplayMode.PRIVATE);
        } else {
            ParseUser parseUser = ParseUser.getCurrentUser();
            String username = parseUser == null ? null : parseUser.getUsername();
            displayMode = (video.isPublishedBy(username)
                    ? CardDisplayMode.USER_PUBLISHED
                    : CardDisplayMode.COMMUNITY);
        }

        return displayMode;
    }

    /**
     * Update button states
     *
     * Note: updateButtons must be called only when video exists, and the data
     * download state is already retrieved from Intent Service
     */
    private void updateButtons() {
        // Guard for calls made before a video is bound.
        if (video == null) return;

        updateDisplayMode();

        // Selection states mirror the liked, published and reported flags of the model.
        mBtnLike.setSelected(video.isLiked());
        mBtnPublish.setSelected(video.isPublished());
        mBtnReport.setSelected(video.isUserReported());

        updateNumLikes(video);
    }

    /**
     * Update display mode of card view - show private mode view or normal video view
     */
    private void updateDisplayMode() {
        CardDisplayMode displayMode = getDisplayMode(video);

        boolean isPrivateMode = (displayMode == CardDisplayMode.PRIVATE);
        boolean isUserPublished = (displayMode == CardDisplayMode.USER_PUBLISHED);
        boolean isCommunityVideo = (displayMode == CardDisplayMode.COMMUNITY);

        // Tag emptiness is read from the text view, so updateTags must have filled it first;
        // setVideo runs updateVideoInfo before updateButtons.
        boolean isVideoTagsEmpty = mTagView.getText().length() == 0 ||
                mTagView.getText().toString().trim().isEmpty();

        try {
            CharStory story = GalsalioContext.getInstance().getContentModel()
                    .storiesMap.get(video.getStoryId());

            boolean isFeaturedVideo = (story != null && story.isFeatured());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // The private holder and the small-button holder are shown one at a time.
        setVisibleOrGone(mPrivateBtnHolder, isPrivateMode);
        setVisibleOrGone(mSmallBtnHolder, !isPrivateMode);

        // In private mode only the private tag is made visible; the general buttons below are left
        // as they were.
        if (isPrivateMode) {
            enablePrivateModeBtns();
        } else {
            // General buttons
            setVisibleOrGone(mBtnPublish, isUserPublished);
            setVisibleOrGone(publishedTag, isUserPublished);
            setVisibleOrGone(privateTag,   false);

            // The featured tag follows the advertised flag of the video.
            setVisibleOrGone(featuredTag, video.isAdvertised());
            // Likes are possible only on community videos; the like button is gone for the user's
            // own published videos and also disabled for them.
            setVisibleOrGone(mBtnLike,    isCommunityVideo);

            // The like count shows for published and community videos, never in private mode.
            setVisibleOrGone(likesView, isUserPublished || isCommunityVideo);

            setVisibleOrGone(mBtnNew, true);

            // Community videos always show the tag row; the user's own published videos show it
            // only when tags are present.
            if( ( isUserPublished &&
                    !isVideoTagsEmpty ) || isCommunityVideo ) {
                setVisibleOrGone(mTagView, true);
            } else {
                setVisibleOrGone(mTagView, false);
            }

            mBtnLike.setEnabled(isUserPublished ? false : true);

            // Position the like tooltip above the like counter
            int um = (int) getResources().getDimension(R.dimen.z2_vl_like_counter_margin_left_public_video);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)likeTooltip.getLayoutParams();
            layoutParams.setMargins(
                    um,
                    0,
                    0,
                    (int) getResources().getDimension(R.dimen.z2_vl_item_tooltip_margin_bottom)
                        );
            likeTooltip.setLayoutParams(layoutParams);

            // The title can be focused and edited inline only on the user's own published videos.
            mTitleView.setFocusable(isUserPublished);
            mTitleView.setFocusableInTouchMode(isUserPublished);
            mTitleView.setClickable(isUserPublished);
        }
    }

    private void enablePrivateModeBtns() {
        privateTag.setVisibility(View.VISIBLE);
    }

    // Show or hide view depending on boolean value
    private void setVisibleOrGone(View view, boolean enable) {
        // Null-tolerant; GONE also removes the view from layout.
        if (view != null) {
            view.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    // TODO - start using this instead of setVisibleOrGone
    private void setVisible(View v, boolean visible) {
        // INVISIBLE keeps the view's layout space, so showing and hiding the download overlays
        // does not resize the video holder.
        if (v == null) return;

        if (visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public IVideoController getVideoController() {
        return videoController;
    }


    // init state when first starting
    // before it has been reported by service
    private void retrieveDownloadStatus() {
        // Asks the service for this video's state; null means the service is not tracking it and
        // becomes NONE.
        downloadStatus = VideoDownloadService.getDownloadStateFromService(video.getId());
        DefaultLogger.d(TAG, "setFragmentInterface - downloadState=" + downloadStatus);

        if (downloadStatus == null) {
            // this video is not being downloaded
            downloadStatus = VideoDownloadState.Status.NONE;
        }

        // A percent is read only for an active download; in any other state the progress resets to
        // 0.
        if (downloadStatus == VideoDownloadState.Status.DOWNLOADING) {
            // download is in progress, update percent
            mPercent = VideoDownloadService.getDownloadPercentFromService(video.getId());
        } else {
            mPercent = 0;
        }

        updateDownloadDialog();
    }


    /**
     * Called when a download state update is received for this video
     */
    @Override
    public void setDownloadState(VideoDownloadState.Status state) {
        DefaultLogger.d(TAG, "setDownloadState - " + state);

        // A null state from the service is treated as NONE before the overlay is redrawn.
        downloadStatus = state;
        if (downloadStatus == null) {
            downloadStatus = VideoDownloadState.Status.NONE;
        }

        updateDownloadDialog();
    }

    @Override
    public void setDownloadProgress(int percent) {
        // Stores the percent and redraws, which moves the progress bar while state code 1 is
        // shown.
        mPercent = percent;
        updateDownloadDialog();
    }

    @Override
    public void setDownloadedLocalUri(String localUri) {
        // Records the local file on the model and switches the player to it with the autoplay
        // setting, then redraws overlays and buttons.
        video.setLocalUriStr(localUri);
        if (videoController != null) {
            videoController.setVideoUrl(localUri, mAutoPlay);
        }
        updateDownloadDialog(); // this will remove the download button and show the play button
        updateButtons();

        DefaultLogger.d(TAG, "qwerq setDownloadedLocalUri - " + localUri);

        // A share waiting on this download can now continue with the file.
        if(sharingController != null) {
            sharingController.notifyDownloadComplete();
        }

        showDownloadedTooltip();
    }

    private boolean isInsideCustomShareFlow() {
        return GalsalioContext.getInstance().getReferralTracker().isUsingShareFlow(ShareApp.FACEBOOK_MESSENGER);
    }

    private void showDownloadedTooltip() {
        // TODO show tooltip for specific apps
        if(video.isPublished() && ! isInsideCustomShareFlow()) {
            downloadTooltip.show();
        } else {
            Toast.makeText(getContext(), R.string.galsalio_toast_download_success, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onDownloadError(String videoId, ErrorMessage errorMessage) {
        // Nothing is shown without a host activity. A null message is chosen by connectivity:
        // network up gives VIDEO_DOWNLOAD_FAIL, network down gives START_NO_CONNECTION.
        if (parentActivity != null) {
            if (errorMessage == null) {
                // if there is no error message,
                // it could be an issue with no internet connection
                // or the file really is not available from the server
                if (NetworkUtils.isNetworkAvailable(parentActivity)) {
                    // this means that it could not download the video for some reason
                    // (link expired, server issue, etc)
                    errorMessage = ErrorMessage.VIDEO_DOWNLOAD_FAIL;
                } else {
                    errorMessage = ErrorMessage.START_NO_CONNECTION;
                }
            }

            // When a pending share can fall back to a link, that offer replaces the error dialog.
            if (shouldShareLinkIfDownloadFails()) {
                showShareAsLinkInsteadDialog();
            } else {
                AlertDialog.Builder builder = errorMessage.getDialog(parentActivity);
                builder.show();
            }
        }
    }

    /**
     * Returns true if a share is waiting for this download and
     * a link can be shared instead if the download fails
     */
    private boolean shouldShareLinkIfDownloadFails() {
        // True only when a sharing controller exists, is waiting for this download, and reports
        // that it can share a link instead.
        boolean shouldShare = false;

        if (sharingController != null) {
            DefaultLogger.d(TAG, "shouldShareLinkIfDownloadFails - "
                    + sharingController.isWaitingForDownload());
            if (sharingController.isWaitingForDownload()) {
                shouldShare = sharingController.canShareAsLinkInstead();
                DefaultLogger.d(TAG, "can share link if download fails - " + shouldShare);
            }
        }

        return shouldShare;
    }

    private void showShareAsLinkInsteadDialog() {
        DefaultLogger.d(TAG, "showShareAsLinkInsteadDialog");
        // OK shares the link after the failed download; Cancel tells the sharing controller the
        // download was cancelled.
        ErrorMessage errorMessage = ErrorMessage.VIDEO_DOWNLOAD_FOR_SHARE_FAIL;
        AlertDialog.Builder builder = errorMessage.getDialogNoButton(parentActivity);

        builder.setPositiveButton(ErrorMessage.DEFAULT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (sharingController != null) {
                    sharingController.shareAsLinkAfterDownloadFailed();
                }
            }
        });

        // On cancel we just dismiss the download overlay and cancel sharing
        builder.setNegativeButton(R.string.galsalio_general_cancelbutton_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (sharingController != null) {
                    sharingController.notifyDownloadCancelled();
                }
            }
        });

        builder.show();
    }

    /**
     * Returns true if we need write permissions and they are not granted
     */
    private boolean needsWriteStoragePermissions() {
        // True when write storage permission is missing; it gates sharing, downloading, resuming
        // and deleting.
        return !AppPermissions.hasPermissions(parentActivity,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public long getTimeUntilLinkExpired() {
        // link times out every 2 weeks
        final long timeAvailable = 1000L * 60 * 60 * 24 * 14;

        // Example: a video created 3 days ago leaves 11 days, 950,400,000 ms; one created 20 days
        // ago gives a negative value, clamped to 0 below.
        long timeElapsed = System.currentTimeMillis() - video.getTimeCreated();

        // Don't want to return a negative number, which is possible
        // if more than 2 weeks have passed
        return Math.max(timeAvailable - timeElapsed, 0);
    }

    private void onShare() {
        if (video == null) return;

        // Without permission a storage request is posted on the bus, tagged with this class name,
        // and no share starts.
        if (needsWriteStoragePermissions()) {
            GalsalioContext.getInstance().getBusInstance().post(
                    new RequestPermissionEvent(RequestPermissionEvent.Type.WRITE_STORAGE,
                                                VideoListItemView.class.getName()));
        } else {
            GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.SHARE());

            // check the following states
            // available as video file? - available as link?

            long timeUntilLinkExpires = getTimeUntilLinkExpired();

            boolean availableAsVideoFile = video.isDownloadComplete();
            boolean availableAsShareLink = video.isPublished() || (timeUntilLinkExpires > 0);

            DefaultLogger.i(TAG, "onShare" +
                    " - file available=" + availableAsVideoFile +
                    " link available=" + availableAsShareLink +
                    "  link time left=" + timeUntilLinkExpires);

            // A new controller replaces any earlier one and is kept so download callbacks, unfocus
            // and onScroll can reach it; the card is then marked focused.
            sharingController = new SharingDialogController(
                    parentActivity, video, mSource);
            sharingController.showListDialog();
            setShareFocus();
        }
    }

    /**
     * Adaptable sharing makes no permission check and passes the category id where onShare passes
     * mSource.
     */
    public void onAdaptableShare() {
        if (video == null) return;

        // check the following states
        // available as video file? - available as link?

        long timeUntilLinkExpires = getTimeUntilLinkExpired();

        boolean availableAsVideoFile = video.isDownloadComplete();
        boolean availableAsShareLink = video.isPublished() || (timeUntilLinkExpires > 0);

        DefaultLogger.i(TAG, "onAdaptableShare" +
                " - file available=" + availableAsVideoFile +
                " link available=" + availableAsShareLink +
                "  link time left=" + timeUntilLinkExpires);

        sharingController = new SharingDialogController(
                parentActivity, video, mListCategoryID);
        sharingController.doAdaptableSharing(adaptableAppType);
    }

    @Override
    public void onShareResponse(boolean success) {
        // Highlight Clone button
        SharedPrefsCounter prefs = new SharedPrefsCounter(getContext(), KEY_PREFS_CLONE_TOOLTIP_COUNT);
        int count = prefs.get();
        DefaultLogger.i(TAG, "onShareResponse - " + success + " - count=" + count);

        if (success) {
            if (count < 2) {
                // show the tooltip only if the limit hasn't been hit
                cloneTooltip.show();
            }
            prefs.increment();
        }
    }

    /**
     * Null when no share is in progress; clearCurrentVideo cancels and clears it.
     */
    SharingDialogController sharingController;
    public SharingDialogController getSharingController() {
        return sharingController;
    }

    private View.OnTouchListener dummyTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // this just consumes all touches on the downloading overlay to prevent any
            // accidental press of the video play button while the overlay is covering it
            return true;
        }
    };

    /**
     * View for the "tap to download" overlay
     */
    private View tapToDownloadBtn;

    /**
     * Shared by every clickable child; each check compares view identity and runs the matching
     * action.
     */
    View.OnClickListener btnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnShare || v == mShareBigBtn) onShare();
            if (v == inflatedAdaptableShareBtn) onAdaptableShare();
            if (v == mBtnLike) onLike();
            if (v == tapToDownloadBtn) resumeDownload();
            if (v == mBtnPublish || v == publishedTag ||
                    v == privateTag || v == mPublishOpt ||
                    v == mBtnPubMore) {
                onPublish();
            }
            if (v == mBtnNew || v == mCloneOpt || v == mBtnClone || v == mNewBigBtn) {
                onDuplicate();
            }
            if (v == mBtnDownload || v == mDwnOpt) onDownload();
            if (v == mBtnEdit || v == mEditOpt) onEdit();
            if (v == mBtnDelete || v == mDeleteOpt) onDelete();
            if (v == mBtnReport || v == mReportOpt) onReport();
            if (v == mBtnFollow || v == mFollowOpt) onFollow();
            if(v == username) onUsername();
            // Any click other than More closes the dropdown, so choosing an option also dismisses
            // it; More toggles it.
            if (v == mBtnMore) onMoreOptions();
            else if (moreOptsMenu != null) moreOptsMenu.closeMoreOptsDialog();

            // TODO close download tooltips on any action
        }
    };

    /**
     * This listener is attached to the progress dialog
     */
    private View.OnClickListener cancelDelegate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelDownload(); // cancel downloading
        }
    };

    private void onDuplicate() {
        // Cloning is handed to the event handler.
        controller.cloneVideo();
    }

    /**
     * Performed when user clicks on the video title - they can then edit it
     */
    protected void onEdit() {
        // Logged out: the title becomes editable inline with the keyboard shown and the cursor at
        // the end. Logged in: the publish screen opens in edit mode as a result request with code
        // 4.
        ParseUser parseUser = ParseUser.getCurrentUser();
        boolean notLogin = (parseUser == null);

        if(notLogin) {
            // editing the title in the preview card
            mTitleView.setOnFocusChangeListener(mTitleView.focusListener);
            mTitleView.setFocusable(true);
            mTitleView.setFocusableInTouchMode(true);
            mTitleView.requestFocus();
            mTitleView.setCursorVisible(true);
            // move the cursor to the end
            mTitleView.setSelection(mTitleView.getText().length());

            UIUtils.showKeyBoard(mTitleView, getContext());
        } else {
            // open the publish screen in edit mode
            Intent publishIntent = GalsalioContext.getInstance().getNavController()
                    .getVideoPublishIntent(parentActivity, video.getId());
            publishIntent.putExtra("EXTRA_EDIT_MODE", true);
            MaterialAnimations.launchActivityForResultWithTransition(parentActivity, publishIntent, 4);
        }
    }

    /**
     * Open more options dropdown menu
     */
    @TargetApi(21)
    private void onMoreOptions() {
        // Toggles the dropdown and marks the card focused so scrolling and unfocus can close it.
        if (moreOptsMenu != null) {
            moreOptsMenu.toggleDialogVisibility();
            setMoreOptsFocused();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // keyEvent is null if keyboard is hidden
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            DefaultLogger.i(TAG, "onEditorAction - enter pressed - " + actionId + " / " + event);
            saveTitle();
            return true;
        }

        return false;
    }

    public void saveTitle() {
        // Sends the title through the handler only when a video is bound; focus, cursor and
        // keyboard are cleared in every case.
        if (controller != null && video != null) {
            controller.editTitle(mTitleView.getText().toString());
        }

        mTitleView.clearFocus();
        mTitleView.setCursorVisible(false);
        mTitleView.clearComposingText();

        if (parentActivity != null) {
            UIUtils.closeKeyBoard(parentActivity);
        }
    }

    protected void onDownload() {
        if (video == null) return;

        // Permission missing posts a request. A selected download button means a download is done
        // or running, so only a toast appears. Otherwise the status becomes QUEUED at once so the
        // overlay shows before the service reports back.
        if (needsWriteStoragePermissions()) {
            GalsalioContext.getInstance().getBusInstance().post(
                    new RequestPermissionEvent(RequestPermissionEvent.Type.WRITE_STORAGE, VideoListItemView.class.getName()));

        } else if (mBtnDownload.isSelected()) {
            String str = getResources().getString(R.string.galsalio_toast_already_downloaded);
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        } else {

            downloadStatus = VideoDownloadState.Status.QUEUED;

            GalsalioContext.tracker().trackAdjust(AdjustEvent.DOWNLOAD(video));
            controller.downloadVideo();
            updateDownloadDialog();
        }
    }

    protected void resumeDownload() {
        if (needsWriteStoragePermissions()) {
            GalsalioContext.getInstance().getBusInstance().post(
                    new RequestPermissionEvent(RequestPermissionEvent.Type.WRITE_STORAGE, VideoListItemView.class.getName()));
        } else {
            // Same flow as onDownload without the already-downloaded check or download tracking;
            // the status is set to QUEUED immediately.
            downloadStatus = VideoDownloadState.Status.QUEUED;

            controller.resumeDownload();
            updateDownloadDialog();
        }
    }


    protected void onLike() {
        // The timer decides when doLike or doUnlike runs, so quick repeated taps do not each reach
        // the server directly.
        mLikeTimer.toggle();
    }

    protected void onDelete() {
        if (needsWriteStoragePermissions()) {
            GalsalioContext.getInstance().getBusInstance().post(
                    new RequestPermissionEvent(RequestPermissionEvent.Type.WRITE_STORAGE, VideoListItemView.class.getName()));
        } else{
            // The delete dialog opens only after the storage permission check.
            controller.showDeleteDialog();
        }
    }

    /**
     * Opens the publish dialog for this video
     */
    protected void onPublish() {
        if (video == null) return;

        controller.openPublishDialog();

    }

    protected void onReport() {
        if (video == null) return;

        // A video can be reported once; repeat taps show a toast. The button is marked selected
        // before the request is sent.
        if (video.isUserReported()) {
            String str = getResources().getString(R.string.galsalio_toast_already_reported);
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        } else {
            if (controller != null) {
                mBtnReport.setSelected(true);
                controller.reportVideo();
                reportTooltip.show();
            }
        }

    }

    private void onFollow() {
        GalsalioUser currUser = GalsalioContext.getInstance().getCurrentUser();
        String currVideoId = video.getId();

        // Logged-out users get the follow dialog from the handler; logged-in users toggle
        // following directly.
        if (!currUser.isLoggedIn()) {
            if (video != null) controller.openFollowDialog();
        } else { doFollow(currUser, false); }

    }

    @Subscribe
    public void onFollowEvent(FollowUserEvent followEvent) {
        // Every attached card receives the event, but only the focused one follows, so a login
        // begun from one card's dialog affects that card alone.
        if (this.cardFocused) {
            GalsalioUser followerUser = GalsalioContext.getInstance().getCurrentUser();
            doFollow(followerUser, true);
        }
    }

    private void doFollow(final GalsalioUser followerUser, final boolean wasLogin) {
        // Follow state comes from the follower's following map keyed by the uploader's username; a
        // missing ParseUser counts as not following.
        ParseUser parseUser = followerUser.getParseUser();
        boolean isFollowedLoc = false;
        if (parseUser != null) {
            isFollowedLoc = ParseToolsGalsalio.getFollowingUsers(parseUser).containsKey(video.getUserName());
        }

        // Right after login an existing follow only produces a toast, so logging in never turns
        // into an unfollow.
        if (wasLogin && isFollowedLoc) {
            String str = parentActivity.getResources().getString(R.string.following_toast_already_follow);
            String toastStr = String.format(str, video.getUserName());
            Toast.makeText(parentActivity, toastStr, Toast.LENGTH_SHORT).show();
        } else {
            final boolean isFollowed = isFollowedLoc;
            // The button stays disabled until the callback, blocking a second request while one is
            // pending.
            mBtnFollow.setEnabled(false);
            ParseToolsGalsalio.updateFollower(followerUser, video.getUserName(), isFollowed, new ParseToolsGalsalio.ParseActionCallback() {
                @Override
                public void onActionCompleted(boolean success) {
                    mBtnFollow.setEnabled(true);
                    if (success) {
                        // On success the selection flips and the user is synced; a follow also
                        // pushes a follow event, tracks it and confirms with a toast, while an
                        // unfollow tracks and confirms.
                        mBtnFollow.setSelected(!isFollowed);
                        GalsalioContext.getInstance().syncParseUser();
                        if (!isFollowed) {
                            // If the action is follow
                            // push a follow event
                            VideoRestAPI videoRestAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
                            GalsalioContext.getInstance().getTracker().trackAdjust(
                                    AdjustEvent.FOLLOW(NotificationListItemView.FollowingSource.video_card.name()));

                            GalsalioContext.getInstance().getTracker().trackLocalytics(
                                    LocalyticsEvent.FOLLOW(NotificationListItemView.FollowingSource.video_card.name()));

                            videoRestAPI.pushFollowEvent(followerUser.getUsername(), video.getUserName());

                            String str = parentActivity.getResources().getString(R.string.following_toast_follow_confirmation);
                            String toastStr = String.format(str, video.getUserName());
                            Toast.makeText(parentActivity, toastStr, Toast.LENGTH_SHORT).show();
                        } else {
                            // If the action is unfollow
                            // make an unfollowed event to send to Adjust
                            GalsalioContext.getInstance().getTracker().trackAdjust(
                                    AdjustEvent.UNFOLLOW(NotificationListItemView.FollowingSource.video_card.name()));
                            //Toast unfollow confirmation
                            String str = parentActivity.getResources().getString(R.string.following_toast_unfollow_confirmation);
                            String toastStr = String.format(str, video.getUserName());
                            Toast.makeText(parentActivity, toastStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    private void onFullscreen() {
        // Fullscreen receives the current freeze state so it can carry on from the same point.
        controller.showFullscreen(videoController.getFreezeState());
    }



    @Override
    public void updateButton(boolean liked) {
        // Timer callback: the button, the model and the count are updated together so the
        // displayed total follows the like.
        mBtnLike.setSelected(liked);
        video.setLiked(liked);
        updateNumLikes(video);
    }

    @Override
    public void doLike() {
        // Sends the like, shows the tooltip and posts header updates: +1 like and a videos
        // refresh. Failures from posting are only logged.
        if (controller != null && video != null) {
            controller.likeVideo();
            likeTooltip.show();
            try{
                GalsalioContext.getInstance()
                .getBusInstance().post(
                        new UpdateHeaderEvent(UpdateHeaderEvent.EventType.UPDATE_LIKE, 1)
                        );
                GalsalioContext.getInstance()
                .getBusInstance().post(
                        new UpdateHeaderEvent(UpdateHeaderEvent.EventType.UPDATE_VIDEOS, 0)
                        );
            }catch(Exception ex)
            {
                DefaultLogger.d(TAG, ex.getMessage());
            }

        }
    }

    @Override
    public void doUnlike() {
        // Posts the -1 like and videos refresh even when no video is bound.
        if (controller != null && video != null) {
            controller.unlikeVideo();
        }
        try{
            GalsalioContext.getInstance()
            .getBusInstance().post(
                    new UpdateHeaderEvent(UpdateHeaderEvent.EventType.UPDATE_LIKE, -1)
                    );
            GalsalioContext.getInstance()
            .getBusInstance().post(
                    new UpdateHeaderEvent(UpdateHeaderEvent.EventType.UPDATE_VIDEOS, 0)
                    );
        }catch(Exception ex)
        {
            DefaultLogger.d(TAG, ex.getMessage());
        }

    }

    @Override
    public void onVideoLiked(boolean success) {
        // Server results go back to the timer, which settles the final state through updateButton.
        mLikeTimer.onLiked(success);
    }

    @Override
    public void onVideoUnliked(boolean success) {
        mLikeTimer.onUnliked(success);
    }

    /**
     * The thumbnail is set first so something shows while the video loads, and the saved freeze
     * state is restored onto the player.
     */
    private synchronized void updateVideoInfo() {
        // set thumbnail while video is loading
        if (videoView != null) {
            videoView.setThumbnailBackground(video.getThumbBackground());
            videoView.setThumbnailCharacter(video.getThumbCharacter());
        }

        videoController.restoreFreezeState(new VideoFreezeState(video));

        TextView titleView = (TextView) findViewById(R.id.videoTitle);
        String title = video.getTitle();
        // A null, empty or literal "null" title (trimmed, any case) uses the default title; for
        // example "  NULL " shows the default.
        if (title == null || title.isEmpty() || title.trim().equalsIgnoreCase("null")) {
            title = getContext().getString(R.string.z2_videodetail_default_title);
        }
        titleView.setText(title);

        // Time, owner, likes and tags are filled only when the layout has a time view.
        if (timeView != null) { // TODO this is yet another hack that needs to be refactored
            timeView.setText(getTimePlaceStr(video));
            setVideoUser();
            updateNumLikes(video);
            updateTags(video);
        }


    }

    private void updateNumLikes(VideoData video) {
        // Unpublished device videos show no count. Otherwise negatives are clamped to 0 and locale
        // grouping applied; in a US locale 12345 becomes "12,345 " followed by the likes label.
        if (video.isCreatedOnDevice() && !video.isPublished()) {
            // this shouldn't be visible as it's not published
            likesView.setText("");
        } else {
            int likes = video.getNumLikes() > 0 ? video.getNumLikes() : 0;
            String formattedLikes = NumberFormat.getInstance(Locale.getDefault()).format(likes) + " ";
            formattedLikes += getResources().getString(R.string.galsalio_user_profile_number_likes);
            likesView.setText(formattedLikes);
        }
    }

    private void updateTags(VideoData video) {

        if (video.isCreatedOnDevice() && !video.isPublished()) {
            // this shouldn't be visible as it's not published
            mTagView.setText("");
        } else {
            // Hashtags become clickable spans that call onTagClicked; LinkMovementMethod is needed
            // for those spans to receive taps.
            mTagView.setMovementMethod(LinkMovementMethod.getInstance());
            mTagView.setText(TagUtil.getTagConvertedString(context, TagUtil.getHashConvertedString(
                    video.getTags()), this));
        }

        // Empty tags hide the row; updateDisplayMode can show it again later for community videos.
        if (mTagView.getText().length() == 0 || mTagView.getText().toString().isEmpty()) {
            mTagView.setVisibility(GONE);
        }
    }

    private boolean isPublishedByGalsalio() {
        // True when the cache knows the video's category and that category disallows publishing;
        // such community videos are credited to the brand name.
        VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
        return cache != null && cache.getCategoryById(video.getCategoryId()) != null
                && !cache.getCategoryById(video.getCategoryId()).allowPublish;
    }

    private void setVideoUser() {

        String uName = retrieveUsername();

        videoOwner = new GalsalioUser(uName);
        if (username != null && uName != null) {
            // A name equal to the lowercased app name string gets the brand color; any other name
            // gets the secondary color.
            if (uName.equals(getResources().getString(R.string.Galsalio).toLowerCase())) {
                username.setTextColor(getResources().getColor(R.color.accent_brand));
            } else {
                username.setTextColor(getResources().getColor(R.color.accent_secondary));
            }

            // Names over 20 characters are cut to 20 plus an ellipsis; a 25-character name shows
            // its first 20 characters and "…".
            if (uName.length() > 20) uName = uName.substring(0, 20) + "…";
            username.setText(uName);
        }

        setOwnerIcon();
    }

    private String retrieveUsername() {
        String uName = "";

        boolean isGalsalioVideo = isPublishedByGalsalio();
        CardDisplayMode displayMode = getDisplayMode(video);

        // Private and user-published cards show the logged-in user's name; community cards show
        // the uploader, or the fixed brand name for categories that disallow publishing. Logged
        // out, the two own-video cases stay empty.
        switch(displayMode) {
            case PRIVATE:
                if (ParseUser.getCurrentUser() != null) {
                    uName = ParseUser.getCurrentUser().getUsername();
                }
                break;
            case USER_PUBLISHED:
                if (ParseUser.getCurrentUser() != null) {
                    uName = ParseUser.getCurrentUser().getUsername();
                }
                break;
            case COMMUNITY:
                if (isGalsalioVideo) {
                    uName = "galsalio";
                } else {
                    uName = video.getUserName();
                }
                break;
        }

        return uName;
    }

    private void setOwnerIcon() {
        // The avatar shows only when videoOwner.isLoggedIn() is true; the old image is cleared
        // first so a recycled card does not keep the previous owner's picture.
        if (videoOwner != null) {
            if (videoOwner.isLoggedIn()) {
                userIcon.setVisibility(VISIBLE);
                SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(context);
                if (prefs != null) {

                    // The base URL for profile pictures comes from shared prefs, with a default
                    // when the key is absent.
                    String baseURL = prefs.getString("USER_ICON_BASE_URL_TAG",
                            "http://cdn.videoapp.example/propic?u=");
                    userIcon.clearImage();
                    userIcon.setErrorImageResId(R.drawable.z_up_defaultpic);
                    userIcon.setDefaultImageResId(R.drawable.z_up_defaultpic);

                    userIcon.setImageUrl(videoOwner.getProfilePictureUrl(baseURL), true);

                }
            } else {
                // Gone the author avatar
                userIcon.setVisibility(GONE);
            }

            // Tapping the avatar does the same as tapping the username.
            userIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUsername();
                }
            });

            DefaultLogger.d(TAG, "User icon has been set successfully");
        }
    }

    private String getTimePlaceStr(VideoData video) {
        if (video == null) {
            DefaultLogger.w(TAG, "getTimePlaceStr - null video");
            return "";
        }

        // At most one part is added, and TextUtils.join separates parts with " · ". The time is
        // omitted when creation time is not positive.
        List<String> strs = new ArrayList<String>(3);

        if (video.getTimeCreated() > 0) {
            // Published videos count from the publish date, others from creation; the result is
            // upper-cased.
            String time = video.isPublished()
                    ? TimeAgo.getTimeAgo(video.getPublishDate(), getContext())
                    : TimeAgo.getTimeAgo(video.getTimeCreated(), getContext());
            strs.add(time.toUpperCase());
        }


        return TextUtils.join(" · ", strs);
    }

    /**
     * False for null, blank, or the literal "null" after trimming; unlike the title check this one
     * is case-sensitive.
     */
    private boolean isValidStr(String s) {
        if (s != null) {
            String trimmedUc = s.trim();
            return !(trimmedUc.isEmpty() || trimmedUc.equals("null"));
        }
        return false;
    }

    private void updateDownloadDialog() {
        // Combines the model with downloadStatus into a state code; the branches below treat codes
        // 1 and 4 as downloading, 2 on a device video as tap-to-download, and 0 or 2 as download
        // allowed.
        int downloadState = VideoDownloadState.getDownloadState(video, downloadStatus);
        DefaultLogger.d(TAG, String.format(
                "updateDownloadDialog %s downloaded=%b saved=%b hasFinal=%b downloading=%s state=%d",
                video.getTitle(),
                video.isDownloadComplete(),
                video.isSaved(),
                video.hasFinalVideoUrl(),
                downloadStatus.name(),
                downloadState));

        // show the right download state (HUD overlay) in the video holder
        boolean isDownloading = downloadState == 1
                || downloadState == 4;

        // The overlay text depends on whether a share is waiting on the download.
        setVisible(downloadingOverlay, isDownloading);
        if (isDownloading) {
            TextView msg = (TextView) downloadingOverlay.findViewById(R.id.progress_details);
            if (sharingController != null && sharingController.isWaitingForDownload()) {
                msg.setText(R.string.z2_video_download_preshare);
            } else {
                msg.setText(R.string.z2_video_download_downloading);
            }
        }

        boolean showStartDownloadBtn = (downloadState == 2
                    && video.isCreatedOnDevice());
        // The start overlay only ever appears for videos created on this device.
        setVisible(startDownloadOverlay, showStartDownloadBtn);

        boolean isDownloadEnabled = (downloadState == 0
                || downloadState == 2);

        if (mBtnDownload != null) {
            // A selected button means no new download is allowed; onDownload answers such a tap
            // with the already-downloaded toast.
            mBtnDownload.setSelected(!isDownloadEnabled);
        }

        // don't allow video clicking when "Tap to download"
        // or download in progress is displayed
        videoView.setEnabled(!isDownloading && !showStartDownloadBtn);

        // update download progress for downloadin videos
        if(downloadState == 1) {
            // show progress bar

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // Code 1 shows the percent and the cancel button; code 4 keeps the overlay but hides
            // cancel.
            if (progressBar != null) {
                progressBar.setProgress(mPercent);
            }
            View cancelBtn = findViewById(R.id.upload_cancel_btn);
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setOnClickListener(cancelDelegate);

        } else if (downloadState == 4) {
            // Hide cancel button
            findViewById(R.id.upload_cancel_btn).setVisibility(View.INVISIBLE);
        }
    }

    private void cancelDownload() {
        DefaultLogger.i(TAG, "cancelDownload");

        // A pending share that can fall back to a link is offered that choice; the cancel intent
        // is sent to the service either way.
        if (shouldShareLinkIfDownloadFails()) {
            showShareAsLinkInsteadDialog();
        }

        Intent cancelIntent = VideoDownloadService.getCancelIntent(getContext(), video);
        getContext().startService(cancelIntent);
    }

    /**
     * Set when the card plays, opens sharing or opens the dropdown; cleared by unfocus. It gates
     * onFollowEvent, onScroll and the music stop.
     */
    private boolean cardFocused = false;

    private void setPlayingFocus() {
        // stop music from other apps the first time this card gets focus
        if (!cardFocused) {
            controller.stopMusicApps();
        }

        cardFocused = true;
        controller.setFocused();
    }

    private void setShareFocus() {
        cardFocused = true;
        controller.setFocused();
    }

    private void setMoreOptsFocused() {
        cardFocused = true;
        controller.setFocused();
    }

    @Override
    public void unfocus() {
        // Only a focused card cancels sharing and stops its video; the dropdown is closed in every
        // case.
        if (cardFocused) {
            // TODO clear focus events or send a boradcast
            if(sharingController != null) {
                sharingController.cancelSharing(); // close any controllers
            }
            getVideoController().stopVideo();
            cardFocused = false;
        }

        if (moreOptsMenu != null) {
            moreOptsMenu.closeMoreOptsDialog();
        }
    }

    /**
     * The video list is scrolling
     * - hide any dialogs like the share dialog
     * - allow interaction with as necessary
     */
    @Override
    public void onScroll() {
        // A focused card closes its share dialog while the list scrolls, and fully unfocuses when
        // isShown reports that it or an ancestor is no longer visible.
        if (cardFocused) {
            if(sharingController != null) {
                sharingController.closeCurrentDialog();
            }

            if (!isShown()) {
                unfocus();
            }
        }
    }

    @Override
    public void onTouch() {
    }

    @Override
    public void onVideoLoading() {
        setPlayingFocus();
    }

    @Override
    public void onVideoLoaded() {

    }

    @Override
    public void onVideoPlaying() {
        // View tracking fires on the first play after a bind; the handler learns whether this is
        // the first play, then the flag is set so later plays are not counted.
        if (!mHasVideoBeenPlayed) {
            GalsalioContext.tracker().trackAdjust(AdjustEvent.VIEW(video, video.catStringID));
            GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.VIEW(video, mSource));
        }
        setPlayingFocus();

        // track user playing a video
        // set mHasVideoBeenPlayed to false so it doesn't trigger view count again repeatedly
        // whenever a scroll view brings this view into focus
        controller.onVideoPlayPressed(!mHasVideoBeenPlayed);
        mHasVideoBeenPlayed = true;

        // A selected download button without a local file means the saved copy may be gone, so the
        // download state is recomputed.
        if (video.getLocalUriStr() == null && mBtnDownload.isSelected()) {
            DefaultLogger.w(TAG, "Verifying download state ... has this video been deleted from the gallery?");
            updateDownloadDialog();
        }
    }

    @Override
    public void onVideoPaused() {

    }

    @Override
    public void onVideoStopped(boolean endReached) {
        DefaultLogger.d(TAG, "onVideoStopped - endReached=" + endReached);
        // Each completed playback increments the counter, even when no tooltip shows; the share
        // tooltip appears only while the count is below two and the card is not private.
        if (endReached) {
            SharedPrefsCounter prefs = new SharedPrefsCounter(getContext(), KEY_PREFS_SHARE_TOOLTIP_COUNT);
            int count = prefs.get();
            DefaultLogger.d(TAG, "onVideoStopped -- count=" + count);
            if (count < 2 && getDisplayMode(video) != CardDisplayMode.PRIVATE) {
                // show the tooltip only if the limit hasn't been hit
                if (shareTooltip != null) {
                    // Tooltip for sharing video
                    shareTooltip.show();
                }
            }
            prefs.increment();
        }
    }

    @Override
    public void onVideoError() {

    }

    @Override
    public void onVideoProgress(int currentProgress, int totalVideoTime) {
    }

    @Override
    public void onVideoBufferingStarted() {

    }

    @Override
    public void onVideoBufferingEnded() {

    }

    /**
     * Reset the view state when it is recycled
     */
    public void recycleView() {
        // Clears title focus, closes the dropdown and stops playback; the bound video stays until
        // the next setVideo.
        if (mTitleView != null) {
            mTitleView.clearFocus();
            mTitleView.setCursorVisible(false);
        }

        if (moreOptsMenu != null) {
            moreOptsMenu.closeMoreOptsDialog();
        }

        if(videoView != null) {
            videoView.stopPlayBack();
        }
    }

    @Override
    public void onTagClicked(String matchedString) {
        // A tag tap starts a video search through the handler.
        this.onTagSelected(matchedString);
    }

    private void onTagSelected(String text) {
        controller.searchVideos(text);
    }

    /**
     * Must be set before sharing or playback, because both read the source.
     */
    public void setSource(String source) {
        mSource = source;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    /**
     * Takes effect only when a finished download hands the local file to the player.
     */
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

}
