/*
 * Hosts a video detail fragment for previewing a created video and decides which video it shows.
 * At creation it picks the action bar, title and fragment, then resolves the video from saved
 * state, a nested details bundle or the intent action. When only an id is known, it looks the
 * video up in the cache and then asynchronously in the database. The fragment reports back through
 * VideoDetailListener: saving persists the current job and navigates to the profile or a chat,
 * while deleting clears job data and leaves the flow.
 */
package com.galsalio.sdk.ui.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.content.JobManager;
import com.galsalio.sdk.content.util.JobStateManager;
import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.chat.utils.ChatUtils;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileUIController;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;

public class VideoDetailActivity extends BaseEntryPointActivity implements VideoDetailFragment.VideoDetailListener {

    public final static String EXTRA_VIDEO = "EXTRA_VIDEO";
    public final static String ACTION_VIEW_VIDEO = "com.galsalio.zoobecam.ACTION_VIEW_VIDEO";
    public final static String ACTION_VIEW_VIDEO_FROM_DATABASE = "com.galsalio.zoobecam.ACTION_VIEW_VIDEO_FROM_DATABASE";
    public final static String ACTION_VIEW_JOB = "com.galsalio.zoobecam.ACTION_VIEW_JOB";

    private final static String EXTRA_VIDEO_ACTION  = "EXTRA_VIDEO_ACTION";
    public final static String EXTRA_EDIT_MODE = "EXTRA_EDIT_MODE";

    private final static ErrorMessage ERROR_INVALID_VIDEO = new ErrorMessage("galsalio_invalid_video", 0, R.string.galsalio_error_invalid_video_msg);

	private static final String TAG = DefaultLogger.makeLogTag(VideoDetailActivity.class);

	protected VideoDetailFragment mVideoDetailFragment;
	protected boolean mDialogMode = false;

	@Override
	protected void onSafeCreate(Bundle savedInstanceState) {

		ActionbarController topMenu;
		// By default mDialogMode is false, so the action bar starts with the empty menu; when the
		// flag is set before this runs, a close menu is used instead.
		if (mDialogMode) {
			topMenu = new ActionbarController(this, R.menu.menu_close, false);
		} else {
			topMenu = new ActionbarController(this, R.menu.menu_empty);
		}
		topMenu.setCallback(this);
		setContentView(topMenu, R.layout.activity_single_fragment);

		String title;
		// Modes 2, 3 and 4 select the publish, unpublish and edit titles. Any other mode,
		// including the 0 or 1 from the default getButtonMode, gets the preview title, and only
		// this case records a Localytics screen view.
		int buttonmode = getButtonMode();
		if (buttonmode == 2) {
			title = getString(R.string.galsalio_publish_screentitle);
		} else if (buttonmode == 3) {
			title = getString(R.string.galsalio_unpublish_screentitle);
		} else if (buttonmode == 4) {
			title = getString(R.string.galsalio_edit_screentitle);
		} else {
			title = getString(R.string.galsalio_preview_screentitle);
			GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.CREATION_PREVIEW());
		}

		topMenu.setTitle(title);

		// Init the detail fragment
		if (mVideoDetailFragment == null) {
			// This must happen before initVideoData, because every video loading path hands its
			// result to this fragment through setVideo.
			mVideoDetailFragment = initFragment(savedInstanceState);
		}

		// Load the video content to be displayed
		initVideoData(savedInstanceState);

	}

	/**
	 * Returns 1 while the referral tracker reports the Facebook Messenger share flow and 0
	 * otherwise. Only an override can produce the modes 2 to 4 checked elsewhere. The value also
	 * reaches the fragment through newFragment.
	 */
	protected int getButtonMode() {
		boolean isFBM = GalsalioContext.getInstance().getReferralTracker()
				.isUsingShareFlow(ShareApp.FACEBOOK_MESSENGER);
		if (isFBM) {
			return 1;
		} else{
			return 0;
		}
	}

	private VideoDetailFragment initFragment(Bundle savedInstanceState) {
		VideoDetailFragment fragment;
		// After recreation, the fragment manager has already restored the fragment into the
		// container, so it is looked up here instead of being added a second time.
		if (savedInstanceState != null) {
			fragment = (VideoDetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container);
		} else {
			fragment = newFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container, fragment)
					.commit();
		}
		// The listener is set in both branches so that a restored fragment also reports to this
		// activity instance.
		fragment.setListener(this);
		return fragment;
	}

	protected VideoDetailFragment newFragment() {
		return VideoPreviewFragment.newInstance(getButtonMode());
	}

	@Override
	protected void onSafeStart() {
		trackScreen(TrackingInfo.Screen.PREVIEW);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the listener keeps the fragment from calling back into the destroyed activity;
		// the isSafeToRun check guards the call.
		if (isSafeToRun()) {
			mVideoDetailFragment.removeListener();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DefaultLogger.d(TAG, "onResume cc");
		setTabletLandsLayout();
	}

	private void setTabletLandsLayout() {
		Resources res = getResources();
		// Tablets in landscape shrink the fragment holder to a centered card size, and tablets in
		// portrait keep their layout. Phones are locked to portrait orientation.
		if (res.getBoolean(R.bool.isTablet)) {
			if (UIUtils.isLandscape(this)) {
				RelativeLayout mainFragmentContainer = (RelativeLayout) findViewById(R.id.main_fragment_holder);
				FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
						(int) getResources().getDimension(R.dimen.creator_card_width), (int) getResources().getDimension(R.dimen.creator_card_height));
				parentParams.gravity = Gravity.CENTER;
				if (mainFragmentContainer != null) {
					mainFragmentContainer.setLayoutParams(parentParams);
				}
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean ret = false;
		if (isSafeToRun()) {
			VideoData video = mVideoDetailFragment.getVideo();
			int buttonmode = getButtonMode();

			// publish, unpublish and edit modes show no menu items
			boolean isPublishMode = (buttonmode >= 2) && (buttonmode <= 4);
			int menuResourceId;

			 // Job videos get the preview menu and videos created on this device get the full
			 // detail menu. Anything else, including a null video or a publish-type mode, gets the
			 // empty menu. The chosen id is stored on the action bar before super builds the menu
			 // from it.
			 if (video != null && !isPublishMode) {

				if (video.isJobVideo()) {
					menuResourceId = R.menu.menu_video_detail_preview;
				} else if (video.isCreatedOnDevice()) {
					menuResourceId = R.menu.menu_video_detail;
				} else {
					menuResourceId = R.menu.menu_empty;
				}
			} else {
				menuResourceId = R.menu.menu_empty;
			}

			if (mTopMenu instanceof ActionbarController)
			{
				ActionbarController actionbar = (ActionbarController) mTopMenu;
				actionbar.setMenuResourceId(menuResourceId);
			}

			ret = super.onCreateOptionsMenu(menu);
		}
		// Returns false, and so shows no menu, while isSafeToRun does not allow setup.
		return ret;
	}

	
	@Override
	public void onTopMenuItemSelected(int id) {
		 // Home finishes the activity with the transition animation, and delete asks for
		 // confirmation instead of deleting at once.
		 if (id == android.R.id.home) {
			MaterialAnimations.finishActivityWithTransition(this);
		} else if (id == R.id.action_delete) {
			handleDelete();
		}
	}

	/*
	 * Called when activity starts, initialising the video data for the VideoDetailFragment.
	 *
	 * @param savedInstanceState
	 */
	private void initVideoData(Bundle savedInstanceState) {
		// Saved state takes precedence over the intent. Within the intent, a nested details bundle
		// takes precedence over the action-based lookup.
		if (savedInstanceState == null) {
			if (getIntent() == null) {
				// oops, null intent. Check the current job status instead of doing nothing.
				DefaultLogger.w(TAG, "Video detail activity started with null intent!?  Using current job...");
				setVideoFromCurrentJob(null);
			} else {
				// The nested bundle is read with the same keys that onSaveInstanceState writes, so
				// setVideoFromSavedState can handle either source.
				Bundle bundle = getIntent().getBundleExtra("com.galsalio.sdk.EXTRA_VIDEO_DETAILS");
				VideoFreezeState freeze = VideoFreezeState.getFromIntent(getIntent());
				if (bundle != null) {
					setVideoFromSavedState(bundle, freeze);
				} else {
					setVideoFromIntent(getIntent(), freeze);
				}
			}
		}else {
			// saved state restoration doesn't pass the video freeze data
			setVideoFromSavedState(savedInstanceState, null);
		}
	}

	private void setVideoFromSavedState(Bundle bundle, VideoFreezeState videoState) {
		// A fully parcelled video is used directly. Otherwise only a job id was stored, and the
		// video is looked up again through setSavedVideo.
		VideoData video = bundle.getParcelable(EXTRA_VIDEO);
		if (video != null) {
			mVideoDetailFragment.setVideo(video, videoState);
		} else {
			String videoId = bundle.getString("com.galsalio.intent.extra.JOB_ID");
			setSavedVideo(videoId, videoState);
		}
	}

	/**
	 * Mirrors setVideoFromSavedState. A Parcelable video is stored whole under EXTRA_VIDEO, any
	 * other video only by its id, and a null video writes nothing.
	 */
	private void writeVideoToSavedState(VideoData video, Bundle outState) {
		if (video != null) {
			if (video instanceof Parcelable) {
				outState.putParcelable(EXTRA_VIDEO, (Parcelable) video);
			} else {
				outState.putString("com.galsalio.intent.extra.JOB_ID", video.getId());
			}
		}
	}

	private void setVideoFromIntent(Intent intent, VideoFreezeState videoState) {
		final Uri data = getIntent().getData();
		final String action = getIntent().getAction();
		final String videoId = getIntent().getStringExtra("com.galsalio.intent.extra.JOB_ID");

		// The job action shows the current job. The database action uses the id extra and falls
		// back to the id parsed from the data URI. The view-video action expects a parcelled video
		// extra, and a generic ACTION_VIEW is treated as an external link. An action that matches
		// none of these leaves the fragment without a video.
		if (ACTION_VIEW_JOB.equals(action)) {

			setVideoFromCurrentJob(videoState);

		} else if (ACTION_VIEW_VIDEO_FROM_DATABASE.equals(action)) {
			String id = videoId;
			if (id == null && data != null) {
				id = GalsalioTable.Video.getVideoId(data);
			}

			setSavedVideo(id, videoState);

		} else if (ACTION_VIEW_VIDEO.equals(action)) {
			VideoData video = intent.getParcelableExtra(EXTRA_VIDEO);
			mVideoDetailFragment.setVideo(video, videoState);

		} else if (Intent.ACTION_VIEW.equals(action)) {
			setVideoFromExternalLink(data.toString(), videoState);
		}
	}

	private void setVideoFromExternalLink(String url, VideoFreezeState state) {
		throw new UnsupportedOperationException("setting video from html link is not yet implemented!");
	}

	private void setSavedVideo(final String videoId, final VideoFreezeState state) {

		// first try getting the video from cache so we don't have to
		// wait for an async database call to complete
		VideoData video = GalsalioContext.getInstance().getVideoCache().get(videoId);
		if (video != null) {
			DefaultLogger.i(TAG, "setSavedVideo -  video id=" + videoId + " loaded from cache");
			mVideoDetailFragment.setVideo(video, state);
		} else {
			// On a cache miss, the database read finishes later through this callback. A null
			// result shows the invalid video error, whose button finishes the activity.
			VideoDatabaseHelper.getVideo(this, videoId, new VideoDatabaseHelper.IVideoReadCallback() {
				@Override
				public void onVideo(VideoData video) {
					DefaultLogger.i(TAG, "setSavedVideo -  video id=" + videoId + " loaded from database success=" + (video != null));
					if (video == null) {
						// video load failed
						onInvalidVideo(ERROR_INVALID_VIDEO);
					} else {
						mVideoDetailFragment.setVideo(video, state);
					}
				}
			});
		}
	}

	private void setVideoFromCurrentJob(VideoFreezeState videoState) {
		// The current job's id is resolved like any saved video, through the cache and then the
		// database.
		JobStateManager jobState = JobManager.getCurrentJobState();
		if (jobState == null || jobState.jobId == null) {
			DefaultLogger.w(TAG, "Current job does not exist");
		}
		if (jobState == null) {
			onInvalidVideo(ERROR_INVALID_VIDEO);
			return;
		}
		setSavedVideo(jobState.jobId, videoState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the fragment's current video so that initVideoData can restore it from this
		// bundle after recreation.
		if (isSafeToRun() && mVideoDetailFragment != null) {
			writeVideoToSavedState(mVideoDetailFragment.getVideo(), outState);
		}
	}
	
	@Override
	public void onSaveVideo(final VideoData video) {
		GalsalioContext galsalio = GalsalioContext.getInstance();
		JobCreator job = galsalio.getJob();

		/* get story, and if there is one, update last access */
		CharStory story = job.getStory();

		// Bundle state is touched only when the job has a story. The bundle is found from the
		// video's bundle id.
		if (story != null) {
			story.lastAccessTime = System.currentTimeMillis();

			/* get parent bundle for story, too. If this is a free or owned bundle, update
			   connection to remote object (parse). If not yet owned, mark it as purchased. */
			CharBundle parentBundle = galsalio.getContentModel().getBundle(video.getBundleId());

			// A free or owned bundle is linked to the current Parse user when that user has a
			// Parse account. A bundle that is free but not yet owned is also marked as purchased,
			// so the first save of a free story claims its bundle.
			if (parentBundle.isFree() || parentBundle.isOwned()) {
				GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
				if (me != null && me.getParseUser() != null) {
					ParseToolsGalsalio.updateParseBundlesStories(parentBundle, story, me);
				}

				if (!parentBundle.isOwned()) {
					ContentUpdateManager helper = new ContentUpdateManager(this);
					helper.markBundleAsPurchased(parentBundle);
					helper.dispose();
				}

			}
		}

		/* finally, clear the audio and orientation data of the job before saving it */
		job.setAudio(null);
		job.setOrientationJson(null);

		// Saves the job together with the audio levels file named by the configuration.
		VideoDatabaseHelper.saveJobData(this, job, getConfig().getAudioLevelsFile(this));

		// A non-empty username extra sends the video to that user's chat. A null or empty value
		// falls back to the profile screen.
		String extExternalUsername = getIntent().getStringExtra("username");
		if (extExternalUsername != null && !extExternalUsername.equals("")) {
			ChatUtils.navigateToChatUser(extExternalUsername, video, this);
		} else {
			navigateToSavedVideo(video.getId());
		}
	}

	protected void navigateToSavedVideo(String videoId) {
		// CLEAR_TOP reuses any home activity already on the stack. That activity then opens the
		// user profile tab on its private list before this activity finishes.
		Intent intent = getNavigation().getHomeIntent(this);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("navigate_to_tab", TabsController.TAB_USER_PROFILE);
		intent.putExtra("EXTRA_GO_TO_PROFILE_LIST", UserProfileUIController.PRIVATE_TAB_INDEX);
		MaterialAnimations.launchActivityWithTransition(this, intent);
		MaterialAnimations.finishActivityWithTransition(this);
	}

	protected void navigateToChatUser(final String username, final VideoData video) {

		final VideoDetailActivity activity = this;

		final VideoData originalVideo = video;

		// Rereads the video from the database so the message carries the stored version. If the
		// read returns null, the video passed in is used instead.
		VideoDatabaseHelper.getVideo(this, video.getId(), new VideoDatabaseHelper.IVideoReadCallback() {
			@Override
			public void onVideo(VideoData videoUpdated) {
				VideoData data = videoUpdated == null ? originalVideo : videoUpdated;

				// The steps run in order: open the invite-to-chat screen and finish this activity,
				// send the video message with the default title text, then open the chat with the
				// given user on top.
				Intent intent = getNavigation().getInviteToChatIntent(activity);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("navigate_to_tab", TabsController.TAB_CHATS);
				MaterialAnimations.launchActivityWithTransition(activity, intent);
				MaterialAnimations.finishActivityWithTransition(activity);

				String message = getResources().getString(R.string.z2_galsalio_keyboard_animojis_default_galsalio_video_title);
				ChatClient.getInstance().sendVideoMessage(username, data, "", message);

				intent = GalsalioContext.getInstance().getNavController().getUserChatIntent(activity);
				intent.putExtra("EXTRA_EXTERNAL_USER", username);
				MaterialAnimations.launchActivityWithTransition(activity, intent);
			}
		});
	}

	protected void handleDelete() {
		if (mVideoDetailFragment != null) {
			showDeleteDialog();
		}
	}

	private void showDeleteDialog() {
		// One listener serves both buttons and tells them apart by the button constant; any other
		// way of closing the dialog records nothing.
		DialogInterface.OnClickListener doneButtonCallback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int choice) {

				if (choice == DialogInterface.BUTTON_POSITIVE) {
					deleteVideo();
					GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_DISCARD_OK);
				} else if (choice == DialogInterface.BUTTON_NEGATIVE) {
					GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_DISCARD_CANCEL);
				}
			}
		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.galsalio_general_okbutton_text, doneButtonCallback)
				.setNegativeButton(R.string.galsalio_general_cancelbutton_text, doneButtonCallback);
		dialog.setTitle(R.string.z2_video_discard_alert_title).setMessage(R.string.z2_video_discard_alert_msg);

		GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_DISCARD_OPEN);
		dialog.show();

	}

	private void deleteVideo() {
		// Clears the job's audio and orientation data, then returns to wherever the creation flow
		// started.
		GalsalioContext.getInstance().getJob().setAudio(null);
		GalsalioContext.getInstance().getJob().setOrientationJson(null);
		returnToFlowOrigin();
	}

	@Override
	public void onVideoUpdated(boolean success) {
		// do nothing
	}

	@Override
	public void onVideoPublished(VideoData video) {
	}

	/**
	 * The error dialog's button finishes the activity, so a video that cannot be loaded closes the
	 * screen.
	 */
	protected void onInvalidVideo(final ErrorMessage error) {
		showErrorDialog(error, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only touch-down events are checked, and only when a fragment exists. Raw screen
		// coordinates are passed so the fragment can clear focus when the touch lands outside its
		// text view. The event is then dispatched normally in every case.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mVideoDetailFragment != null) {
			mVideoDetailFragment.clearFocusIfOutsideTextView((int) ev.getRawX(), (int) ev.getRawY());
		}
		return super.dispatchTouchEvent(ev);
	}
}
