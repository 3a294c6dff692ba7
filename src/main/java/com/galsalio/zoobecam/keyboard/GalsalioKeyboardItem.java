/*
 * List item view for the keyboard's video grid: after inflation it turns off full-screen play and
 * finds the send area for the adapter to wire up, and when it is bound it shortens long titles.
 */
package com.galsalio.zoobecam.keyboard;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.zoobecam.R;

public class GalsalioKeyboardItem extends VideoListItemView {

    /**
     * Public so the adapter can set its click listener; it stays null until onFinishInflate runs.
     */
    public LinearLayout send;

    public GalsalioKeyboardItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GalsalioKeyboardItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalsalioKeyboardItem(Context context) {
        this(context, null, 0);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        super.disableFullScreen();
        send = (LinearLayout) findViewById(R.id.send);
    }


    @Override
    public void setVideo(VideoData video, String listCategoryID, FragmentActivity parentActivity) {

        super.setVideo(video, listCategoryID, parentActivity);

        TextView textView = (TextView)findViewById(R.id.videoTitle);
        String name = video.getTitle();

        if(name != null) {

            // Titles over 20 characters are cut to their first 20 plus "...", so a 25-character
            // title shows as 23 characters. Null titles and titles of 20 characters or fewer leave
            // the text view untouched here.
            if (name.length() > 20) {
                name = name.substring(0, 20);
                name +="...";
                textView.setText(name);
            }
        }
    }

}
