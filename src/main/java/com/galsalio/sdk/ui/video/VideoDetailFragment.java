/*
 * Shows a video's detail screen: a child VideoFragment player above title and tag fields that are
 * filled from a VideoData and enabled according to the button mode and whether the video was
 * created on the device. setVideo stores the video and a playback freeze state, then init applies
 * them once the child player, its controller and the activity exist; otherwise init waits until
 * onStart. While started, the fragment listens for network events carrying this video's id, which
 * either record the final HD link or show an error dialog. Subclasses supply the layout through
 * onChildCreateView and may provide mTagsView, which every use checks for null; saveTitleAndTags
 * writes the edited metadata through the list item controller.
 */
package com.galsalio.sdk.ui.video;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.service.INetworkServiceInterface;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.base.VideoFragment;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.ui.widgets.GalsalioEditText;
import com.galsalio.sdk.utils.TagUtil;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.video.VideoTagLoader;

import java.util.Date;
import java.util.List;

public abstract class VideoDetailFragment extends BaseFragment implements INetworkEventListener {
    protected static final String TAG = DefaultLogger.makeLogTag(VideoDetailFragment.class);
    // modes which selects buttons
    public static final int MODE_SAVE = 0; // when story was created and not yet saved
    public static final int MODE_SEND_TO_MESSENGER = 1; // when video is shown only to share
    public static final int MODE_PUBLISH = 2; // when video story is shown with possibility to publish
    public static final int MODE_UNPUBLISH = 3; // when video was created, published and is shown with possibility to
    // unpublish
    public static final int MODE_EDIT = 4; // when video was created, published and is shown with possibility to edit
    // the title and tags
    protected MultiAutoCompleteTextView mTagsView;
    protected VideoDetailListener mListener; // the return call back
    protected VideoListItemController mGalsalioVideoController;
    private VideoFragment mVideoFragment;
    /**
     * Pending playback state; init applies it once and then clears it to null.
     */
    private VideoFreezeState mStateToRestore;
    private VideoData mVideo;
    private INetworkServiceInterface mServer;
    private VideoRestAPI mRestApi;
    /**
     * Set when setVideo arrives before the fragment is ready, so onStart runs the deferred init
     * and then clears it.
     */
    private boolean mInitializeOnStart = false;
    /**
     * True while an operation such as a save is running; change it through setmIsProcessing so the
     * fields are refreshed.
     */
    private boolean mIsProcessing = false;
    private GalsalioEditText mTitleEditText;
    /**
     * Filled asynchronously by mStoryTagListener and null until the first load finishes; each load
     * replaces the whole list.
     */
    protected List<String> mStoryTags;
    /**
     * True after a different VideoData instance is set, and false once the player reports that it
     * is playing.
     */
    private boolean mIsFirstVideoView;
    private VideoTagLoader mVideoTagLoader;
    private VideoTagLoader.StoryTagListener mStoryTagListener = new VideoTagLoader.StoryTagListener() {

	@Override
	public void onTagsLoaded(List<String> storyTagList) {
	    mStoryTags = storyTagList;
	}
    };

    public interface VideoDetailListener {
	void onVideoPublished(VideoData vd);

	void onVideoUpdated(boolean titleChanged);

	void onSaveVideo(VideoData vd);
    }

    /*
     * Empty Constructor
     */
    public VideoDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// These objects need an attached activity, so this fragment must be attached before onCreate
	// runs.
	mRestApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
	mServer = new NetworkBroadcastInterface(getActivity());
	mGalsalioVideoController = new VideoListItemController(getActivity(), mRestApi, mServer);
	mVideoTagLoader = new VideoTagLoader(getActivity().getApplicationContext(), mStoryTagListener);
	super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	DefaultLogger.d(TAG, "onCreateView activity=" + getActivity());

	View v = onChildCreateView(inflater, container, savedInstanceState);

	mTitleEditText = (GalsalioEditText) v.findViewById(R.id.videodetail_title);

	// On first creation a new player is added; after recreation the fragment manager has already
	// restored the child, so it is looked up by container id instead of adding a second one.
	if (savedInstanceState == null) {
	    mVideoFragment = new VideoFragment();
	    getChildFragmentManager().beginTransaction().add(R.id.video_fragment_container, mVideoFragment).commit();
	} else {
	    mVideoFragment = (VideoFragment) getChildFragmentManager().findFragmentById(R.id.video_fragment_container);
	}

	updateButtons();

	Button saveVideo = (Button) v.findViewById(R.id.videodetail_saveBtn);
	// With a non-empty "username" extra on the host activity's intent, the save button reads the
	// send-to text, a space, then that name.
	String username = getActivity().getIntent().getStringExtra("username");
	if (username != null && !username.equals("")) {
	    String btnText = getString(R.string.z2_chat_send_to_button) + " " + username;
	    saveVideo.setText(btnText);
	}

	return v;
    }

    public void setListener(VideoDetailListener callBack) {
	mListener = callBack;
    }

    public void removeListener() {
	mListener = null;
    }

    /**
     * Replaces any existing arguments with a fresh bundle holding only the mode;
     * Fragment.setArguments throws once the fragment's state has been saved.
     */
    protected void setButtonMode(int mode) {
	DefaultLogger.d(TAG, "setButtonMode - " + mode);
	Bundle args = new Bundle();
	args.putInt("buttonMode", mode);
	setArguments(args);
    }

    protected int getButtonMode() {
	// Falls back to MODE_SAVE when there are no arguments or no mode key.
	return getArguments() != null ? getArguments().getInt("buttonMode", MODE_SAVE) : MODE_SAVE;
    }

    /**
     * Sets the video to show on the Detail View.
     *
     * @param video	 the video to show
     * @param stateToRestore state to restore if a valid video. The state will be reset once restored in init.
     */
    public void setVideo(VideoData video, VideoFreezeState stateToRestore) {
        DefaultLogger.d(TAG, "setVideo state=" + stateToRestore + " url=" + (video == null ? null : video.getLowQPlaybackUrl()));
        // Compares references, so setting the same instance again keeps the first-view flag, while
        // a different instance sets it even if it holds the same data.
        if (video != mVideo) {
            mIsFirstVideoView = true;
        }

	mVideo = video;
	// A null video is stored, but init is skipped, so the views keep whatever they showed before.
	if (video == null) {
		DefaultLogger.e(TAG, "mVideo is null!");
	} else {
		// Without a given state a new one is built for the low-quality URL; a given state is
		// reused, but its URL is replaced with this video's.
		if (stateToRestore == null) {
            // create a new state for the video
			mStateToRestore = new VideoFreezeState(video.getLowQPlaybackUrl(), true);
		} else {
            mStateToRestore = stateToRestore;
            mStateToRestore.setUrl(video.getLowQPlaybackUrl());
		}

		DefaultLogger.d(TAG, "setVideo state updated - " + stateToRestore);
		// In publish and unpublish modes the restored state is told not to start playback on
		// resume.
		if (getButtonMode() == MODE_PUBLISH || getButtonMode() == MODE_UNPUBLISH) {
			mStateToRestore.setPlayOnResume(false);
		}
		
		GalsalioContext.tracker().trackAdjust(AdjustEvent.CREATION_PREVIEW(video));
		// Either applies the video now or defers it to onStart, depending on isFragmentReady.
		init();
	}
    }

    public void setVideo(VideoData video) {
	setVideo(video, null);
    }

    public VideoData getVideo() {
	return mVideo;
    }

    private void init() {
	if (!isFragmentReady()) {
	    mInitializeOnStart = true;
	} else {
	    Log.v(TAG, "init mVideoFragment=" + mVideoFragment);
	    // Set preview on videomaterial
	    mVideoFragment.setThumbnail(mVideo.getThumbBackground(), mVideo.getThumbCharacter());
	    mVideoFragment.enableFullscreen(mVideo.hasFinalVideoUrl());
	    mVideoFragment.setFullscreenListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    onFullscreen();
		}
	    });
	    DefaultLogger.d(TAG, "mStateToRestore=" + mStateToRestore);
	    // The state is consumed once, so a later init does not rewind the player to it again.
	    if (mStateToRestore != null) {
		mVideoFragment.getmVideoController().restoreFreezeState(mStateToRestore);
		mStateToRestore = null;

	    }

	    DefaultLogger.d(TAG,
			    "init title = " + mVideo.getTitle() + " tags=" + mVideo.getTags() + " editable=" + mVideo.isCreatedOnDevice());
	    // Input title
	    mTitleEditText.setText(mVideo.getTitle() == null ? "" : mVideo.getTitle());
	    // Only strips styling from videos not created on the device; whether the field accepts
	    // input is decided by updateButtons.
	    setTextViewEditable(mTitleEditText, mVideo.isCreatedOnDevice());

	    if (mTagsView != null) {
		String tags = mVideo.getTags();
		// Null or empty tags give an empty field; otherwise the stored string goes through the
		// hash conversion and then the display conversion.
		mTagsView
		.setText(tags == null || tags.length() == 0 ? "" : TagUtil.getTagConvertedString(getActivity()
										   .getApplicationContext(), TagUtil.getHashConvertedString(tags), null));
		setTextViewEditable(mTagsView, mVideo.isCreatedOnDevice());

              if (mVideoTagLoader != null) {
                // The story id is turned into a string by concatenation; the result arrives later
                // through mStoryTagListener.
                mVideoTagLoader.loadStoryTags(mVideo.getStoryId()+"");
              }
	    }

        if(mVideoFragment != null) {
            // Only onVideoPlaying does anything, clearing the first-view flag; the other callbacks
            // are empty.
            mVideoFragment.getmVideoController().setVideoListener(new IVideoController.Listener() {

                @Override
                public void onVideoPlaying() {
                    mIsFirstVideoView = false;
                }

                @Override
                public void onVideoPaused() {}

                @Override
                public void onVideoStopped(boolean playTimeReached) {}

                @Override
                public void onVideoProgress(int elapsedSeconds, int totalLength) {}

                @Override
                public void onVideoLoading() {}

                @Override
                public void onVideoLoaded() {}

                @Override
                public void onVideoError() {}

                @Override public void onTouch() {}

                @Override public void onVideoBufferingStarted() {}

                @Override public void onVideoBufferingEnded() {}
            });
        }

	    updateButtons();
	}
    }

    private boolean isFragmentReady() {
	// Ready means the child player and its controller exist and the fragment is attached to an
	// activity.
	return mVideoFragment != null && mVideoFragment.getmVideoController() != null && getActivity() != null;
    }

    @Override
    public void onStart() {
	super.onStart();
	Log.v(TAG, "onStart");

	// Runs init deferred by setVideo; the flag is cleared afterwards so init runs only once per
	// deferral.
	if (mInitializeOnStart) {
	    init();
	    mInitializeOnStart = false;
	}

	// Registered here and removed in onStop, so network events are handled only while the fragment
	// is started.
	if (mServer != null) {
	    mServer.addListener(this);
	}
    }

    @Override
    public void onStop() {
	super.onStop();

	if (mServer != null) {
	    mServer.removeListener(this);
	}
    }

    @Override
    public void onResume() {
	DefaultLogger.i(TAG, "onResume");

	// Reapplies fullscreen availability from the video's final-URL state each time the fragment
	// resumes.
	if (mVideo != null) {
	    mVideoFragment.enableFullscreen(mVideo.hasFinalVideoUrl());
	}

	DefaultLogger.d(TAG, "onResume cc");
	super.onResume();
    }


    /**
     * Show fullscreen player.
     */
    protected void onFullscreen() {
	// If the controller is missing, the NullPointerException is logged and fullscreen opens with a
	// null state.
	VideoFreezeState state = null;
	try {
	    state = mVideoFragment.getmVideoController().getFreezeState();
	} catch (NullPointerException e) {
	    DefaultLogger.e(TAG, e);
	}

	if (mGalsalioVideoController != null) {
	    mGalsalioVideoController.showFullscreen(mVideo, state);
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	// Keeps unsaved edits across recreation; onActivityCreated restores them after onCreateView
	// has rebuilt the fields.
	outState.putString("videoTitle", mTitleEditText.getText().toString());
	if (mTagsView != null) {
	    outState.putString("videoTags", mTagsView.getText().toString());
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	if (savedInstanceState != null) {
	    String title = savedInstanceState.getString("videoTitle");
	    if (title != null) {
		mTitleEditText.setText(title);
	    }

	    String tags = savedInstanceState.getString("videoTags");
	    if (tags != null && mTagsView != null) {
		mTagsView.setText(tags);
	    }
	}
    }

    @Override
    public void onNetworkEvent(NetworkEvent.EventType eventType, NetworkEvent event) {
	DefaultLogger.d(TAG, "onNetworkEvent - " + eventType + " / " + (event == null ? null : event.jobId) + " / " + mVideo);

	// Events for other job ids, and event types other than the final link and error, are ignored.
	if (mVideo != null && event != null && event.jobId != null && event.jobId.equals(mVideo.getId()) && eventType != null) {
	    if (eventType == NetworkEvent.EventType.ON_JOB_LINK_FINAL) {
		onHDReady(event.videoUrl);
	    } else if (eventType == NetworkEvent.EventType.ON_ERROR) {
		onHDError(new ErrorMessage(event.error));
	    }
	}
    }

    private void onHDReady(String linkUrl) {
	DefaultLogger.d(TAG, "onHDReady - " + linkUrl);
	// Recording the final URL makes fullscreen available, and the fields are then refreshed.
	mVideo.setFinalVideoUrl(linkUrl);
	mVideoFragment.enableFullscreen(true);
	updateButtons();
    }

    private void onHDError(ErrorMessage error) {
	showErrorDialog(error);
    }

    /**
     * Takes the trimmed title; if it is empty, the video's existing title is used when it is not
     * blank, otherwise the default title, and the chosen value is written back into the field.
     * Tags go through two TagUtil conversions before saving. When editMetadata reports that
     * nothing needs updating, the callback is called here with true, so callers still get a
     * result.
     */
    protected void saveTitleAndTags(VideoDatabaseHelper.IVideoWriteCallback callback) {
	String title = mTitleEditText.getText().toString().trim();
	StringBuilder tagSb = new StringBuilder("");

	DefaultLogger.d(TAG, "TitleView is " + title);
	if (title.length() == 0) {
	    DefaultLogger.d(TAG, "TitleView is null - setting default");

        if (mVideo.getTitle() != null && mVideo.getTitle().trim().length() > 0) {
	        title = mVideo.getTitle();
        } else {
	        title = getDefaultTitle();
        }
        mTitleEditText.setText(title);
	}

	if (mTagsView != null) {
	    tagSb.append(TagUtil.getTagStringFromHashConvertedString(TagUtil.getHashConvertedString(mTagsView.getText().toString())));
	}

	boolean needToUpdate = mGalsalioVideoController.editMetadata(mVideo, title, tagSb.toString(), callback, null);
	if (!needToUpdate) {
        callback.onVideoWrite(true);
    }

    }

    /**
     * Produces "<default title string> <medium-format date>"; if the string lookup throws, "Galsalio"
     * is returned without a date.
     */
    private String getDefaultTitle() {
	// The date is formatted outside the try block, so only a failure while looking up the string
	// falls back to "Galsalio".
	String curDate = DateFormat.getMediumDateFormat(getActivity()).format(new Date());
	String title = "Galsalio";
	try {
	    title = getActivity().getString(R.string.z2_videodetail_default_title) + " " + curDate;
	} catch (Exception e) {
	    DefaultLogger.e(TAG, "Could not find message - ", e);
	}

	return title;
    }

    protected void updateButtons() {
	// Example: a video created on the device and not processing is editable in MODE_SAVE but not
	// in MODE_UNPUBLISH, while MODE_EDIT enables the fields even for videos made elsewhere.
	boolean enabled = mVideo != null && !mIsProcessing && ((mVideo.isCreatedOnDevice() && getButtonMode() != MODE_UNPUBLISH)
							       || getButtonMode() == MODE_EDIT);

	if (mTitleEditText != null) {
	    mTitleEditText.setEnabled(enabled);
	}
	if (mTagsView != null) {
	    mTagsView.setEnabled(enabled);
	}
    }

    protected void setmIsProcessing(boolean isProcessing) {
	mIsProcessing = isProcessing;
	updateButtons();
    }

    protected boolean getmIsProcessing() {
	return mIsProcessing;
    }

    /*
     * Clears the focus of a text field touched outside and closes the keyboard. The tags field is only checked if the
     * title field was not cleared.
     */
    public void clearFocusIfOutsideTextView(int x, int y) {
	if (!clearFocusOnTouchOutside(mTitleEditText, x, y) && mTagsView != null) {
	    clearFocusOnTouchOutside(mTagsView, x, y);
	}
    }

    /**
     * Clears focus and closes the keyboard only when the view is focused, the activity is attached
     * and UIUtils.isInView is false for the point; returns whether it did.
     */
    private boolean clearFocusOnTouchOutside(TextView v, int x, int y) {
	boolean cleared = false;
	if (v != null) {
	    if (v.isFocused() && getActivity() != null) {
		if (!UIUtils.isInView(v, x, y)) {
		    v.clearFocus();
		    UIUtils.closeKeyBoard(getActivity());
		    cleared = true;
		}
	    }
	}
	return cleared;
    }

    /**
     * Editable views are left unchanged, so styling removed by an earlier call is not restored.
     */
    private void setTextViewEditable(TextView v, boolean isEditable) {
	if (!isEditable) {
	    v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	    // View.setBackground exists only from API 16; older versions use setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		v.setBackground(null);
	    } else {
		v.setBackgroundDrawable(null);
	    }
	}
    }

    public boolean isTitleSet() {
	// A title of only whitespace counts as not set.
	String title = mTitleEditText.getText().toString().trim();
	return title.length() != 0;
    }

    /**
     * Must inflate and return the root view, which onCreateView then searches for the shared
     * widgets.
     */
    protected abstract View onChildCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
