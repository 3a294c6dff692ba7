/*
 * A keyboard cell that shows one video's thumbnail and is bound by EmojiKeyboardAdapter. setVideo
 * finds the image view when it binds a new video and exposes it as send_emoji, so the adapter can
 * attach its click handler. The playback, like, tag and editor callbacks from the declared
 * interfaces are left empty, so the item reacts only to binding.
 */
package com.galsalio.zoobecam.keyboard;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.controller.LikeUnlikeTimer;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.utils.TagUtil;
import com.galsalio.zoobecam.R;

public class EmojiKeyboardItem extends FrameLayout implements TextView.OnEditorActionListener, IVideoController.Listener, LikeUnlikeTimer.Callbacks, TagUtil.TagClickListener {
    private static final String TAG = DefaultLogger.makeLogTag(EmojiKeyboardItem.class);
    /**
     * Null until setVideo binds a first non-null video; the adapter attaches its click listener
     * only after calling setVideo.
     */
    public ExtendedImageView send_emoji;

    private VideoData video;
    private String mSource;

    public EmojiKeyboardItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EmojiKeyboardItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiKeyboardItem(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Returns early on a null video or on the same object as before. The check is identity, not id
     * equality, so rebinding a cell to its current video keeps the loaded image, while a different
     * object with the same id is bound again.
     */
    public void setVideo(VideoData video, String id, FragmentActivity parentActivity) {

        if(video == null) {
            DefaultLogger.e(TAG, "setVideo video is null");
            return;
        }

        if( this.video == null) {
            DefaultLogger.i(TAG, "setVideo old=null title="+video.getTitle());
        }
        else {
            DefaultLogger.i(TAG, String.format("setVideo - equal?=%b ids_equal=%b title=%s user=%b published=%b", video == this.video, this.video.getId().equals(video.getId()), video.getTitle(), video.isCreatedOnDevice(), video.isPublished()));
        }


        // prevent from re-binding video for no good reason
        if(this.video == video) {
            return;
        }

        // if it's a different video, then bind it.
        this.video = video;

        // load views

        send_emoji = (ExtendedImageView) findViewById(R.id.emoji_iamge);
        // The image shown is the video's thumbnail background URL, which ExtendedImageView loads.
        send_emoji.setImageUrl(video.getThumbBackground());
    }

    public void setSource(String source) {
        mSource = source;
    }

    /**
     * The empty methods below satisfy the listener interfaces the class declares; the item never
     * plays, likes or tags anything.
     */
    @Override
    public void updateButton(boolean isLiked) {

    }

    @Override
    public void onTagClicked(String tag) {

    }

    @Override
    public void doLike() {

    }

    @Override
    public void doUnlike() {

    }

    @Override
    public void onTouch() {

    }

    /**
     * Returning false tells the editor the action was not consumed, so default handling goes on.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoLoaded() {

    }

    @Override
    public void onVideoPlaying() {

    }

    @Override
    public void onVideoPaused() {

    }

    @Override
    public void onVideoStopped(boolean isPlaying) {

    }

    @Override
    public void onVideoError() {

    }

    @Override
    public void onVideoProgress(int currentPosition, int duration) {

    }

    @Override
    public void onVideoBufferingStarted() {

    }

    @Override
    public void onVideoBufferingEnded() {

    }
}
