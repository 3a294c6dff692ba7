/*
 * Lets the user crop an image on a CropImageView whose scene drawer paints a mask, frame and
 * corners in resource colours. The character URL and avatar mode come from saved state if there is
 * any, or else from the launching intent, and are saved again on rotation. In avatar mode the mask
 * drawable is decoded synchronously and given to the scene. The character bitmap loads
 * asynchronously through the cache manager and is added when it arrives. A tooltip scales in at
 * start and scales out on the first user interaction. The save and reset buttons go to the
 * inherited initUI.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.creator.defaultCreator.views.BGCropSceneDrawer;
import com.galsalio.sdk.ui.creator.defaultCreator.views.CropImageView;

public class CropActivity extends BaseCropActivity {

    private String characterUrl;
    private LinearLayout mToolTip;
    private TextView mToolTipTitle;
    /**
     * Lets the tooltip's hide animation run only once.
     */
    private boolean isToolTipHidden = false;
    private boolean mIsAvatarMode;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DefaultLogger.d(TAG, "onCreate");
        setContentView(R.layout.activity_crop);

        // Setup image view
        mImageView = (CropImageView) findViewById(R.id.crop_image_view);
        BGCropSceneDrawer sceneDrawer = new BGCropSceneDrawer(this);
        sceneDrawer.setColors(
                getResources().getColor(R.color.crop_overlay_mask),
                getResources().getColor(R.color.crop_overlay_frame),
                getResources().getColor(R.color.crop_overlay_corner));
        // The scene must be a BGCropSceneDrawer, because onCharacterLoaded and onAvatarLoaded cast
        // getScene() to that type.
        mImageView.initScene(sceneDrawer);

        // Saved state comes first, so the values survive recreation even if the intent is
        // unchanged. A missing avatar flag defaults to false in both branches.
        if (savedInstanceState != null) {
            this.characterUrl = savedInstanceState.getString("com.galsalio.sdk.EXTRA_CHARACTER_URL");
            mIsAvatarMode = savedInstanceState.getBoolean("com.galsalio.sdk.EXTRA_AVATAR_MODE", false);
        } else {
            Intent intent = getIntent();
            this.characterUrl = intent.getStringExtra("com.galsalio.sdk.EXTRA_CHARACTER_URL");
            mIsAvatarMode = intent.getBooleanExtra("com.galsalio.sdk.EXTRA_AVATAR_MODE", false);
        }

        if (mIsAvatarMode) {
            mImageView.setAvatarMode(mIsAvatarMode);
            // The avatar is decoded synchronously here, before the character load starts.
            loadAvatar();
        }
        loadCharacterImage();

        mToolTip = (LinearLayout) findViewById(R.id.tool_tip);
        mToolTipTitle = (TextView) findViewById(R.id.tool_tip_title);
        showTip();

        ImageButton saveBtn = (ImageButton) findViewById(R.id.save);
        ImageButton cancelBtn = (ImageButton) findViewById(R.id.reset);
        initUI(saveBtn, cancelBtn);

        GalsalioContext.tracker().sendView(TrackingInfo.Screen.CROP.name());
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.CROP());
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putString("com.galsalio.sdk.EXTRA_CHARACTER_URL", characterUrl);
        outState.putBoolean("com.galsalio.sdk.EXTRA_AVATAR_MODE", mIsAvatarMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate and reads the same keys again, so the fields match what
     * onSaveInstanceState wrote.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        this.characterUrl = savedInstanceState.getString("com.galsalio.sdk.EXTRA_CHARACTER_URL");
        mIsAvatarMode = savedInstanceState.getBoolean("com.galsalio.sdk.EXTRA_AVATAR_MODE", false);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void loadCharacterImage() {
        DefaultLogger.d(TAG, "loading character : " + characterUrl);

        // With no URL nothing is requested, and the scene gets no character.
        if (characterUrl != null) {
            GalsalioCacheManager.loadImage(characterUrl, new GalsalioCacheManager.EasyImageListener() {
                @Override public void onImageLoaded(String url, Bitmap bitmap) {
                    onCharacterLoaded(bitmap);
                }
            });
        }
    }

    private void loadAvatar() {
        int avatarRscId = R.drawable.z_cam_mask_landscape;
        // Decodes the drawable on the calling thread, here the UI thread during onCreate.
        Bitmap avatarBmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), avatarRscId);
        onAvatarLoaded(avatarBmp);
    }

    /**
     * Protected, so subclasses can change how the loaded bitmap reaches the scene.
     */
    protected void onCharacterLoaded(Bitmap bitmap) {
        BGCropSceneDrawer sceneDrawer = (BGCropSceneDrawer) mImageView.getScene();
        sceneDrawer.setCharacter(bitmap);
    }

    protected void onAvatarLoaded(Bitmap bitmap) {
        BGCropSceneDrawer sceneDrawer = (BGCropSceneDrawer) mImageView.getScene();
        sceneDrawer.setAvatar(bitmap);
    }

    /**
     * Android calls this on any touch, key or trackball event. The flag means the first of these
     * hides the tooltip.
     */
    @Override
    public void onUserInteraction() {
        if (!isToolTipHidden) hideTip();
    }

    private void showTip() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(mToolTip, "scaleX", 0f, 0.7f, 1f),
                ObjectAnimator.ofFloat(mToolTip, "scaleY", 0f, 0.7f, 1f),
                ObjectAnimator.ofFloat(mToolTip, "alpha", 0f, 0.7f, 1f),
                ObjectAnimator.ofFloat(mToolTipTitle, "alpha", 0f, 0.7f, 1f)
                );
        // Over 500 ms the tooltip grows from zero scale to full size through 0.7 while it fades
        // in, and its title fades in alongside it.
        set.setDuration(500).start();
    }

    private void hideTip() {
        isToolTipHidden = true;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(mToolTip, "scaleX",  1f, 0.5f, 0f),
                ObjectAnimator.ofFloat(mToolTip, "scaleY",  1f, 0.5f, 0f),
                ObjectAnimator.ofFloat(mToolTip, "alpha",   1f, 0.25f, 0f),
                ObjectAnimator.ofFloat(mToolTipTitle, "alpha", 1f, 0.25f, 0f)
                );
        // Reverses the entrance to zero scale and alpha, passing 0.5 scale and 0.25 alpha, over
        // 500 ms. The view keeps its place in the layout and is just invisible.
        set.setDuration(500).start();
    }
}
