/*
 * Fills the emoji keyboard with server videos, one tappable thumbnail per item, and reuses the
 * list logic of ServerVideoListAdapter. Each bound EmojiKeyboardItem gets a click handler on its
 * image that writes the video's web page URL into the owning GalsalioKeyboard. The age gate is
 * overridden to pass every video.
 */
package com.galsalio.zoobecam.keyboard;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.video.adapters.ServerVideoListAdapter;
import com.galsalio.zoobecam.R;

public class EmojiKeyboardAdapter extends ServerVideoListAdapter {
    private static final String TAG = DefaultLogger.makeLogTag(EmojiKeyboardAdapter.class);
    private GalsalioKeyboard keyboard;
    private Context mCtx;

    public EmojiKeyboardAdapter(FragmentActivity activity) {
        super(activity);
    }

    /**
     * The keyboard receives every send tap; mCtx keeps the same context that is handed to the
     * superclass.
     */
    public EmojiKeyboardAdapter(Context ctx, GalsalioKeyboard keyboard) {
        super(ctx);
        this.keyboard = keyboard;
        mCtx = ctx;
    }


    @Override
    public void init(VideoRestAPI videoRestAPI, String parseCatName, String catStringID, boolean expListCardSticky) {
        super.init(videoRestAPI, parseCatName, catStringID, expListCardSticky);
    }

    @Override
    public View onCreateView(ViewGroup parent, int groupPosition, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.view_galsalio_keyboard_emoji_item, parent, false);
        return view;
    }

    @Override
    public void onBindView(View layout, VideoListItem item, final int position) {
        // The cast relies on the root of the layout inflated in onCreateView being an
        // EmojiKeyboardItem, so that layout must keep that root type.
        onBindVideoView((EmojiKeyboardItem) layout, item.video, position);
    }

    /*
     * Helper method to bind a video view from a given video data object
     */
    private void onBindVideoView(final EmojiKeyboardItem view, final VideoData video, final int position) {

        view.setVideo(video, "keyboard", mActivity);
        view.setSource(catStringID);

        // A new listener is set on each bind and replaces the one from the item the view showed
        // before, so a tap always sends the video bound last. setVideo must run first, because it
        // is what looks up send_emoji.
        view.send_emoji.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // removes old gif and adds a new one
                keyboard.changeOutput("#EMPTY#", null, "animoji");
                keyboard.changeOutput(video.getWebpageUrl(), video,  "animoji");
                ExtendedImageView tmp = (ExtendedImageView)v;
           }
        });

    }

    @Override
    public void onRecycledView(View view, VideoListItem item, int position) {
    }

    /**
     * Returning true lets every video through, whatever its age rating, in this adapter.
     */
    @Override
    public boolean videoMeetsAgeGate(VideoData video, Context ctx) {
        return true;
    }
}
