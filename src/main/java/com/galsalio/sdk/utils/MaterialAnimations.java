/*
 * Sets up Lollipop window content transitions and shared-element transitions for the SDK's
 * activities. It also wraps the starting and finishing of activities so they animate only when the
 * platform supports it and the intent opts in. requestTransitionsAnimations requests
 * FEATURE_CONTENT_TRANSITIONS, so it has to run before the activity's content view is set. The
 * launch helpers call getSharedViewsPairs, which looks up views in the calling activity and uses
 * the target intent's class name to decide which of them are shared under fixed transition names.
 * Fullscreen preview, crop and splash screens are excluded, by activity type on one side and by
 * class-name substring on the other.
 */
package com.galsalio.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;

import com.galsalio.sdk.R;
import com.galsalio.sdk.ui.creator.defaultCreator.BaseCropActivity;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorActivity;
import com.galsalio.sdk.ui.intro.SplashActivity;
import com.galsalio.sdk.ui.video.PreviewActivityFullscreen;
import com.galsalio.sdk.ui.video.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only helper; every transition call is guarded by an API-level check, so callers on older
 * devices get plain starts and finishes.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MaterialAnimations
{

    /**
     * Boolean intent extra; the launch methods use a scene animation only when it is true, and an
     * absent extra reads as false.
     */
    public final static String MATERIAL_BUNDLE_OPTS = "GALSALIO_MATERIAL_BUNDLE_OPTIONS";
    /**
     * Static list shared by all callers; addSharedView clears it before adding, so it holds at
     * most one pair.
     */
    public static List<Pair<View, String>> sAddedSharedViewsPairs = new ArrayList<Pair<View, String>>();


    /**
     * True from API 21, the level where window transitions exist; each public transition helper
     * checks this before calling those APIs.
     */
    public static boolean isAnimationSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Picks enter, exit, reenter and return transitions by activity type and gives all four
     * shared-element phases the same inflated set.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void requestTransitionsAnimations(Activity activity) {
        // instanceof is false for null, so a null activity passes the blacklist test and is then
        // stopped by the null check that follows it.
        if (isAnimationSupported() && !isBlacklisted(activity) && activity != null && activity.getWindow() != null)
        {
            // One inflated instance from the SDK transition resource is reused for all four
            // shared-element phases below.
            Transition galsalioTransitions = TransitionInflater.from(activity).inflateTransition(R.transition.galsalio_material_transitions);
            Transition fadeVideoDetail = new Fade();

            // Excluding the status and navigation bar backgrounds keeps the system bars still
            // while the content fades or slides.
            fadeVideoDetail.excludeTarget(android.R.id.statusBarBackground, true);
            fadeVideoDetail.excludeTarget(android.R.id.navigationBarBackground, true);
            // Slide(Gravity.LEFT) moves views in from or out to the left edge, and
            // Slide(Gravity.RIGHT) does the same at the right edge.
            Transition slideToRight = new Slide(Gravity.LEFT);
            Transition slideToLeft = new Slide(Gravity.RIGHT);
            slideToRight.excludeTarget(android.R.id.statusBarBackground, true);
            slideToRight.excludeTarget(android.R.id.navigationBarBackground, true);
            slideToLeft.excludeTarget(android.R.id.statusBarBackground, true);
            slideToLeft.excludeTarget(android.R.id.navigationBarBackground, true);

            // requestFeature must come before setContentView, or Android throws; this is why the
            // method has to be called early in the activity's creation.
            activity.getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);

            if (activity instanceof VideoDetailActivity) {
                //Fade animation for VideoDetail
                activity.getWindow().setEnterTransition(fadeVideoDetail);
                // The video detail screen uses the same fade for all four phases, so it never
                // slides.
                activity.getWindow().setReenterTransition(fadeVideoDetail);
                activity.getWindow().setReturnTransition(fadeVideoDetail);
                activity.getWindow().setExitTransition(fadeVideoDetail);
            }
            else if (activity instanceof  CreatorActivity) {
                //Slide left animation for Creator
                activity.getWindow().setEnterTransition(slideToLeft);
                // The creator enters and returns at the right edge, but fades when another screen
                // covers it and when it comes back into view.
                activity.getWindow().setReenterTransition(fadeVideoDetail);
                activity.getWindow().setReturnTransition(slideToLeft);
                activity.getWindow().setExitTransition(fadeVideoDetail);
            }
            else {
                //Default transitions, slide animations
                activity.getWindow().setEnterTransition(slideToLeft);
                // By default a new screen enters from the right and leaves to the right on back,
                // while the screen it covers exits to the left and re-enters from the left.
                activity.getWindow().setReenterTransition(slideToRight);
                activity.getWindow().setReturnTransition(slideToLeft);
                activity.getWindow().setExitTransition(slideToRight);
            }


            // Shared views are drawn in the window overlay, so parent layouts don't clip them
            // while they move between screens.
            activity.getWindow().setSharedElementsUseOverlay(true);
            activity.getWindow().setSharedElementEnterTransition(galsalioTransitions);
            activity.getWindow().setSharedElementReenterTransition(galsalioTransitions);
            activity.getWindow().setSharedElementExitTransition(galsalioTransitions);
            activity.getWindow().setSharedElementReturnTransition(galsalioTransitions);
            // Overlap lets the incoming enter and return transitions start before the outgoing
            // ones finish.
            activity.getWindow().setAllowEnterTransitionOverlap(true);
            activity.getWindow().setAllowReturnTransitionOverlap(true);
    }
    }

    /**
     * Returns null when animations are unsupported or the target is blacklisted, and otherwise an
     * array that can be empty. The intent must name an explicit component, because its class name
     * is read in every check.
     */
    public static Pair[] getSharedViewsPairs(Activity activity, Intent intent) {
        Pair[] resultPairs = null;
        List<Pair<View, String>> sharedViewsPairs = new ArrayList<Pair<View, String>>();

        activity.findViewById(android.R.id.statusBarBackground);
        activity.findViewById(android.R.id.navigationBarBackground);
        View fabButton = activity.findViewById(R.id.fabbutton);
        View creatorScene = activity.findViewById(R.id.creator_scene_fragment);
        View continueBtnCreator = activity.findViewById(R.id.continue_btn);
        activity.findViewById(R.id.videodetail_saveBtn);
        View creatorCard = activity.findViewById(R.id.creator_card);
        // The cast assumes that a view with this id, if one is present, is a support Toolbar.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.galsalio_toolbar);

        if (isAnimationSupported() && !isBlacklisted(intent)) {

            // The toolbar's transition name is set here before pairing, because the pair reads it
            // back; it is not shared when the target's class name contains UserProfileActivity.
            if (toolbar != null && !intent.getComponent().getClassName().contains("UserProfileActivity")) {
                toolbar.setTransitionName(activity.getResources().getString(R.string.galsalio_toolbar_view));
                sharedViewsPairs.add(Pair.create(toolbar, toolbar.getTransitionName()));
            }

            // The FAB is paired under a fixed resource string and not under its own transition
            // name; it is skipped for profile, tutorial and tablet shop targets, all matched by
            // substring.
            if (fabButton != null &&
                    !intent.getComponent().getClassName().contains("UserProfileActivity") &&
                    !intent.getComponent().getClassName().contains("TutorialActivity") &&
                    !intent.getComponent().getClassName().contains("TabletShopActivity")
                    ) {
                sharedViewsPairs.add(Pair.create(fabButton, activity.getResources().getString(R.string.galsalio_fab_view)));
            }

            // The three creator views are shared only as a group, when the caller is
            // CreatorActivity and all three exist; the video list target is matched by exact class
            // name.
            if (activity instanceof CreatorActivity &&
                    creatorScene != null && continueBtnCreator != null
                    && creatorCard != null &&
                    !intent.getComponent().getClassName().equals("com.galsalio.sdk.ui.video.VideoListActivity")) {
                sharedViewsPairs.add(Pair.create(creatorScene, activity.getResources().getString(R.string.galsalio_creator_scene_view)));
                sharedViewsPairs.add(Pair.create(continueBtnCreator, activity.getResources().getString(R.string.galsalio_creator_continue_button)));
                sharedViewsPairs.add(Pair.create(creatorCard, activity.getResources().getString(R.string.galsalio_creator_card_view)));
            }

            // Converts the list to a raw array for the varargs makeSceneTransitionAnimation; with
            // no matching views this is a zero-length array.
            resultPairs = sharedViewsPairs.toArray(new Pair[sharedViewsPairs.size()]);
        }
        return resultPairs;
    }

    /**
     * This and the three setters below do nothing below Lollipop.
     */
    public static void setEnterTransition(Activity activity, Transition transition) {
        if (isAnimationSupported()) {
            activity.getWindow().setEnterTransition(transition);
        }
    }

    public static void setExitTransition(Activity activity, Transition transition) {
        if (isAnimationSupported()) {
            activity.getWindow().setExitTransition(transition);
        }
    }

    public static void setSharedEnterTransition(Activity activity, Transition transition) {
        if (isAnimationSupported()) {
            activity.getWindow().setSharedElementEnterTransition(transition);
        }
    }

    public static void setSharedExitTransition(Activity activity, Transition transition) {
        if (isAnimationSupported()) {
            activity.getWindow().setSharedElementExitTransition(transition);
        }
    }

    /**
     * Inflates a new instance from the same resource on each call, with no API-level check.
     */
    public static Transition getGalsalioTransitions(Activity activity) {
        return TransitionInflater.from(activity).inflateTransition(R.transition.galsalio_material_transitions);
    }

    /**
     * Falls back to a plain startActivity unless the API level supports it and the intent carries
     * MATERIAL_BUNDLE_OPTS set to true.
     */
    public static void launchActivityWithTransition(final Activity originalActivity, final  Intent intent) {
        if (!isAnimationSupported() || !intent.getBooleanExtra(MATERIAL_BUNDLE_OPTS, false)) {
            originalActivity.startActivity(intent);
        }
        else {
                  // A START_TAB of START_TAB_OPEN_CAMERA still animates the scene but shares no
                  // views. An absent extra reads as START_TAB_NONE.
                  if (intent.getIntExtra("START_TAB", CreatorActivity.START_TAB_NONE)
                          != CreatorActivity.START_TAB_OPEN_CAMERA)
                        originalActivity.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(originalActivity, getSharedViewsPairs(originalActivity, intent)).toBundle());
                    else
                        originalActivity.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(originalActivity, null).toBundle());
        }
    }

    /**
     * Uses the same gate as launchActivityWithTransition but has no camera-tab case, so shared
     * views are always computed here.
     */
    public static void launchActivityForResultWithTransition(final Activity originalActivity, final  Intent intent, int requestCode) {
        if (!isAnimationSupported() || !intent.getBooleanExtra(MATERIAL_BUNDLE_OPTS, false)) {
            originalActivity.startActivityForResult(intent, requestCode);
        }
        else {

            originalActivity.startActivityForResult(intent, requestCode,
                    ActivityOptions.makeSceneTransitionAnimation(originalActivity, getSharedViewsPairs(originalActivity, intent)).toBundle());
        }
    }

    /**
     * finishAfterTransition plays the return transition before finishing; a null activity is
     * ignored.
     */
    public static void finishActivityWithTransition(final Activity originalActivity) {
        if (originalActivity != null) {

        if (!isAnimationSupported()) {
            originalActivity.finish();
        } else {
                    originalActivity.finishAfterTransition();
        }
        }
    }

    /**
     * The value named requestCode is passed to setResult as the result code. It is set on the
     * parent when the activity is embedded in one, and it is set before finishing so that it is
     * delivered.
     */
    public static void finishActivityWithResultWithTransition(final Activity originalActivity, Intent intent, int requestCode) {
        if (originalActivity.getParent() == null) {
            originalActivity.setResult(requestCode, intent);
        }
        else
            originalActivity.getParent().setResult(requestCode, intent);

        if (!isAnimationSupported()) {
            originalActivity.finish();
        } else {
            originalActivity.finishAfterTransition();
        }
    }

    public static void addBundleOptsFlag(Intent intent) {
    }

    /**
     * Matches by runtime type, so subclasses of these three activities are excluded too.
     */
    private static boolean isBlacklisted(Activity activity) {
        if (activity instanceof PreviewActivityFullscreen
                || activity instanceof BaseCropActivity
                || activity instanceof SplashActivity) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Substring matching means CropActivity alone already covers BaseCropActivity and any other
     * class name containing it; getComponent must not be null.
     */
    private static boolean isBlacklisted(Intent intent) {
        String className = intent.getComponent().getClassName();
        return className.contains("PreviewActivityFullscreen") ||
                className.contains("CropActivity") ||
                className.contains("BaseCropActivity") ||
                className.contains("SplashActivity");
    }

    /**
     * Replaces any earlier pair, so only the most recent view and tag are kept.
     */
    public static void addSharedView(View sharedView, String sharedTagName) {
        sAddedSharedViewsPairs.clear();
        sAddedSharedViewsPairs.add(Pair.create(sharedView, sharedTagName));
    }

}
