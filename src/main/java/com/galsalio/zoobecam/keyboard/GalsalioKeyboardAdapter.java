/*
 * Cursor-backed adapter for the keyboard's saved-video grid. Type 1 rows use the keyboard item
 * layout, whose send area writes the video into the editor through the keyboard's changeOutput.
 * Other row types use the base adapter's views. The FragmentActivity constructor leaves keyboard
 * null.
 */
package com.galsalio.zoobecam.keyboard;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.video.adapters.CursorVideoListAdapter;
import com.galsalio.zoobecam.R;

import java.util.Locale;

public class GalsalioKeyboardAdapter extends CursorVideoListAdapter {

    private GalsalioKeyboard keyboard;

    public GalsalioKeyboardAdapter(FragmentActivity activity) {
        super(activity);
    }

    public GalsalioKeyboardAdapter(Context ctx, GalsalioKeyboard keyboard) {
        super(ctx);
        this.keyboard = keyboard;
    }

    @Override
    public View onCreateView(ViewGroup parent, int viewType, LayoutInflater inflater) {
        if (viewType != 1) return super.onCreateView(parent, viewType, inflater); // the list's sticky cards
        View v = inflater.inflate(R.layout.view_galsalio_keyboard_item, parent, false);
      return v;
    }

    @Override
    public void onBindView(View view, VideoListItem item, int position) {
        // Binding follows the same type split as creation, so only type 1 views are cast to
        // GalsalioKeyboardItem.
        if (item.type != 1) { super.onBindView(view, item, position); return; }
        onBindVideoView((GalsalioKeyboardItem) view, item.video, position);
    }

    @Override
    public void onRecycledView(View v, VideoListItem item, int position) {
        // Only type 1 views are recycled here; other types get no recycle call.
        if (item.type != 1) return;
        GalsalioKeyboardItem videoItemView = (GalsalioKeyboardItem) v;
        videoItemView.recycleView();
    }

    private void onBindVideoView(GalsalioKeyboardItem view, final VideoData video, int position) {
        view.setVideo(video, "private", mActivity);
        view.setSource(GalsalioConstants.VideoSource.PROFILE_PRIVATE.name().toLowerCase(Locale.US));
        view.send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first call clears the field and the second writes the video's web page URL.
                // Each call carries the video, so when changeOutput finds a share target, each one
                // starts the share activity instead of writing text.
                keyboard.changeOutput("#EMPTY#", video, "profile");
                keyboard.changeOutput(video.getWebpageUrl(), video, "profile");
            }
        });
    }


    @Override
    public boolean videoMeetsAgeGate(VideoData video, Context ctx) {
        return true;
    }
}
