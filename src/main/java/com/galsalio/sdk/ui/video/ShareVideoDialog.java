/*
 * Shows a small centered dialog that lets the user share a video either as a file or as a link.
 * Its subtitle reports the size of the video's locally stored file in megabytes. Each button
 * dismisses the dialog first and then notifies the Callbacks listener given to the constructor.
 * The dialog is also dismissed whenever it pauses, so it never stays open after its screen leaves
 * the foreground.
 */
package com.galsalio.sdk.ui.video;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.VideoData;

public class ShareVideoDialog extends DialogFragment{

    public interface Callbacks {
        public void onShareFile();
        public void onShareLink();
    }

    private Callbacks mListener;
    private VideoData mVideo;

    /**
     * The framework uses this constructor when it recreates the fragment. It leaves the video and
     * listener null, so the subtitle reports a size of zero and the buttons only dismiss the
     * dialog.
     */
    public ShareVideoDialog () {
        super();
    }

    public ShareVideoDialog (VideoData video, Callbacks listener) {
        super();
        mListener = listener;
        mVideo = video;
    }


    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = R.style.Galsalio_Dialog;
        setStyle(STYLE_NO_TITLE, theme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View v = inflater.inflate(R.layout.dialog_share_video, container,false);
        getDialog().setTitle(R.string.z2_sharedialog_title);

        View fileBtn = v.findViewById(R.id.share_file_btn);
        View linkBtn = v.findViewById(R.id.share_link_btn);

        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before the callback, so the dialog is already closing when the
                // listener starts its share flow; a null listener makes the button a plain close.
                dismiss();
                if (mListener != null) {
                    mListener.onShareFile();
                }
            }
        });
        linkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onShareLink();
                }
            }
        });

        // Converts bytes to megabytes in binary units: 5,242,880 bytes divided by 1,048,576 gives
        // 5.0. The float result fills the format pattern of the subtitle string.
        float fileSizeMB = getSavedVideoSize() / (1024f * 1024f);

        TextView subtitle = (TextView) v.findViewById(R.id.dialog_subtitle);
        String s = this.getResources().getString(R.string.z2_sharedialog_subtitle);
        subtitle.setText(String.format(s, fileSizeMB));

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();

        window.setLayout((int)getResources().getDimension(R.dimen.z2_share_fork_width), (int)getResources().getDimension(R.dimen.z2_share_fork_height));
        window.setGravity(Gravity.CENTER);

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            dismiss();
        } catch (Exception e) {}
    }



    /**
     * @return long file size in bytes.
     */
    private long getSavedVideoSize() {

        long size;

        if (mVideo == null) {
            size = 0;
        }
        else {
            // The size is read from the file that the configuration derives from the activity and
            // the video id. If that file does not exist, File.length returns 0, so the subtitle
            // shows zero as it does for a null video.
            GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
            File file = config.generateLocalVideoFile(getActivity(), mVideo.getId());
            size = file.length();
        }

        return size;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
       super.onDismiss(dialog);
    }
}
