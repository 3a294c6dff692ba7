/*
 * Crop screen for a profile picture. BaseCropActivity supplies the crop behaviour, while this
 * subclass inflates its own layout, installs UserProfileCropSceneDrawer on the crop view, passes
 * the save and reset buttons to initUI and records a crop screen view with the tracker.
 */
package com.galsalio.sdk.ui.profiles;

import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageButton;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.creator.defaultCreator.BaseCropActivity;
import com.galsalio.sdk.ui.creator.defaultCreator.views.CropImageView;
import com.galsalio.sdk.ui.profiles.views.UserProfileCropSceneDrawer;

public class ProfileImageCropActivity extends BaseCropActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DefaultLogger.d("ProfileImageCropActivity", "onCreate");

        setContentView(R.layout.activity_crop_userprofile);
        // mImageView is a field inherited from BaseCropActivity. It is assigned and given its
        // scene here, before initUI is called.
        mImageView = (CropImageView) findViewById(R.id.crop_image_view);
        final ImageButton saveBtn = (ImageButton) findViewById(R.id.save);
        ImageButton cancelBtn = (ImageButton) findViewById(R.id.reset);
        mImageView.initScene(new UserProfileCropSceneDrawer());
        initUI(saveBtn, cancelBtn);
        GalsalioContext.tracker().sendView(TrackingInfo.Screen.CROP.name());
    }

    @Override
    protected Rect getTargetImageSize() {
        // A 200 by 200 square anchored at the origin.
        return new Rect(0, 0, 200, 200);
    }
}
