/*
 * Base for the tutorial screens: a subclass supplies the list of sticky cards, and init lays them
 * out, shows the build version, and records a tutorial screen view. The last card is a video card
 * whose Continue button either opens the referring user's profile or moves on toward home. Both
 * paths store intro_seen in shared preferences. The video controller is only created when that
 * card is first bound, and the pause, stop and destroy callbacks forward to it once it exists.
 */
package com.galsalio.sdk.ui.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.video.AbstractStickyCard;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.base.PreviewVideoView;
import com.galsalio.sdk.ui.base.VideoViewHelper;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.recycler.ItemViewHolder;
import com.galsalio.sdk.ui.settings.SecretSettingsActivity;
import com.galsalio.sdk.ui.video.controller.StickyCardController;
import com.galsalio.sdk.ui.video.views.StickyCardView;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class BasicTutorialActivity extends BaseActivity {

    protected TutorialAdapter mAdapter;
    protected TutorialHelper mTutorialHelper;
    protected RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CharBundle mCharBundle;
    private PreviewVideoView mVideoView;
    private IVideoController mVideoController;
    private FrameLayout mVideoHolder;
    private Button mContinueButton;
    private StickyCardController mStickyCardController;


    /**
     * The subclass must assign mRecyclerView before calling this. The layout must also contain the
     * version text view that updateVersion fills. The layout manager is set before the adapter so
     * the first layout pass uses the chosen grid or list.
     */
    protected void init() {
        mTutorialHelper = new TutorialHelper(this);
        mStickyCardController = new StickyCardController(getApplicationContext());
        mLayoutManager = TutorialLayoutManager();
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new TutorialAdapter(prepareTutorialList());
        mRecyclerView.setAdapter(mAdapter);
        updateVersion();
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.TUTORIAL());
    }

    /**
     * The card at the last position becomes the video card, so subclasses should place their video
     * card last.
     */
    abstract protected List<AbstractStickyCard> prepareTutorialList();

    @Override
    protected void onResume() {
        super.onResume();
        // Tablets keep whatever orientation they already allow.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// phones show the tutorial in portrait only
    }

    RecyclerView.LayoutManager TutorialLayoutManager() {
        // Integer division counts how many 360dp columns fit. An 800dp-wide screen gives 2 and a
        // grid, while a 600dp screen gives 1 and a plain list. WelcomeActivity always gets the
        // list.
        int numberOfRows = UIUtils.getScreenWidthDp(getApplicationContext()) / 360;
        if (numberOfRows > 1 && !(this instanceof WelcomeActivity))
            return new GridLayoutManager(getApplicationContext(), numberOfRows, GridLayoutManager.VERTICAL, false);
        else
            return new LinearLayoutManager(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateSecretButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller stays null until the video card has been bound, hence the check in each
        // lifecycle method.
        if(mVideoController != null) {
            mVideoController.onDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mVideoController != null) {
            mVideoController.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mVideoController != null) {
            mVideoController.onPause();
        }
    }

    /**
     * Adapter used to inflate tutorial layouts. Each subclass provides the list of cards (List<AbstractStickyCard>);
     * the last position shows the video card, all others show a normal sticky card.
     */
    public class TutorialAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        List<AbstractStickyCard> stickyCardData;

        public TutorialAdapter(List<AbstractStickyCard> data) {
            stickyCardData = data;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflatedLayout;
            // View type 1 comes from getItemViewType for every position except the last, and every
            // other value gets the video layout.
            if (viewType == 1) {
                inflatedLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sticky_card, parent, false);
            } else {
                inflatedLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sticky_video_card, parent, false);
            }

            return new ItemViewHolder(inflatedLayout);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            AbstractStickyCard item = stickyCardData.get(position);
            View view = holder.itemView;
            // Skipping a holder that already shows this item avoids re-running the video setup and
            // the button wiring on every rebind.
            if (view != null && holder.item != item) {
                holder.item = item;
                // The layout is chosen by position but binding is chosen by type. The last card
                // therefore needs type 2 and no other card may have it, or the StickyCardView cast
                // or the button lookup fails.
                if (item.getType() == 2) {
                    onBindVideoCard(view);
                } else {
                    StickyCardView cardView = (StickyCardView) view;
                    cardView.setStickyCard(item.normalStickyCard, true);
                }
            }
        }

        private void onBindVideoCard(View view) {
            //show Continue Button
            mContinueButton = (Button) view.findViewById(R.id.welcome_continue_btn);

            // Invited users keep the button label from the layout, and other users get the
            // carousel label.
            boolean isFollowInvite = GalsalioContext.getInstance().getReferralTracker().isGalsalioInvited();
            if (isFollowInvite) {
                mContinueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToInvitedByScreen();
                    }
                });
            } else {
                mContinueButton.setText(getString(R.string.welcome_screen_1_btn_carousel));
                mContinueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToHomeScreen();
                    }
                });
            }
            initVideoCard(view);
        }

        public void initVideoCard(View view) {
            // This is a resource URI for a raw video bundled in the app package.
            String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.introvid_no_appstore_icons;
            //grab a reference to the video view.

            mVideoHolder = (FrameLayout) view.findViewById(R.id.video_holder);
            //if this is the first time showing the video view
            if (mVideoView == null) {
                // Created only on the first bind. Later binds reuse the same view and controller
                // instead of adding another view to the holder.
                mVideoView = VideoViewHelper.addVideoViewToHolder(mVideoHolder, BasicTutorialActivity.this);
            }

            mVideoController = mVideoView.getController();
            mVideoView.enableFullscreen(false);
            mVideoView.setThumbnail(R.drawable.intro_video_thumb);

            // Whether playback starts on its own is read from TutorialHelper's videoAutoPlay flag.
            mVideoController.setVideoUrl(videoPath, mTutorialHelper.videoAutoPlay);
        }



        /**
         * Returns the video card type (2) for the last position and the normal card type (1) otherwise.
         */
        @Override
        public int getItemViewType(int position) {
            // With 5 cards, position 4 gets type 2 and positions 0 to 3 get type 1. For an empty
            // list the comparison is against -1, so nothing matches.
            return position == stickyCardData.size() - 1 ? 2 : 1;
        }

        @Override
        public int getItemCount() {
            return stickyCardData.size();
        }
    }

    protected void updateSecretButton() {
        final Button secretBtn = (Button) findViewById(R.id.secret_settings_btn);
        // Expects a button with this id in the subclass layout, because its visibility is set on
        // both branches.
        if (SecretSettingsActivity.isSecretEnabled(BasicTutorialActivity.this)) {
            secretBtn.setVisibility(View.VISIBLE);
            secretBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent secretIntent = new Intent(getApplicationContext(), SecretSettingsActivity.class);
                    startActivity(secretIntent);
                }
            });
        } else {
            secretBtn.setVisibility(View.GONE);
        }
    }

    protected void updateVersion() {
        TextView versionText = (TextView) findViewById(R.id.galsalio_version);
        GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();

        // The version text can grow to three lines. Non-production builds append " TEST MODE" and
        // an app-name line, and disabled tracking appends a "GA Off" line.
        String text = "v. " + config.getAppVersionToDisplay();

        if (!config.inProduction) {
            text += " TEST MODE"
                    + "\napp=" + config.getAppName();
        }
        if (!config.isTrackingEnabled()) {
            text += "\nGA Off";
        }
        versionText.setText(text);
    }

    protected void goToHomeScreen() {
        SharedPreferences sharedPreferences = GalsalioContext.config().getSharedPrefs(getApplicationContext());
        // The flag is written before either exit path, so it is stored whether the tutorial
        // finishes or hands off to another screen.
        sharedPreferences.edit().putBoolean("intro_seen", true).apply();
        // With no launchIntent extra, the tutorial just finishes and returns to the screen beneath
        // it. Otherwise, the given intent is started with REORDER_TO_FRONT, which brings an
        // existing instance of its activity forward, and this activity is not finished.
        Intent intent = getIntent().getParcelableExtra("launchIntent");
        if (intent == null) {
            finish();
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            MaterialAnimations.launchActivityWithTransition(BasicTutorialActivity.this, intent);
        }
    }

    /*
    * Go to the profile page of the referring user
    */
    protected void goToInvitedByScreen() {
        SharedPreferences sharedPreferences = GalsalioContext.config().getSharedPrefs(getApplicationContext());
        sharedPreferences.edit().putBoolean("intro_seen", true).apply();

        String referralUsername = GalsalioContext.getInstance().getReferralTracker().referralUsername;

        Intent intent = GalsalioContext.getInstance().getNavController().getUserProfileIntent(BasicTutorialActivity.this);
        // The profile screen receives the referrer's username and an INVITED_WELCOME source name
        // as string extras.
        intent.putExtra("EXTRA_EXTERNAL_USER", referralUsername);
        intent.putExtra("Source", UserMainLogInActivity.UserLoginSource.INVITED_WELCOME.name());

        MaterialAnimations.launchActivityWithTransition(BasicTutorialActivity.this, intent);
        // Finishing after the launch removes the tutorial from the back stack, so Back from the
        // profile does not return here.
        finish();
    }
}
