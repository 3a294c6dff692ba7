/*
 * Drives a Robolectric run of buying a bundle. setUp clears the shared context, installs the
 * billing service from IabHelperTest, runs the splash start and gives the configuration the public
 * half of a fresh RSA pair, so purchases the test signs with the private half can be verified. The
 * first test goes from a locked story's card into the bundle page and checks that a cancelled
 * purchase leaves the bundle locked while a signed one unlocks it and returns the story. The
 * second signs up a Parse user, gets a free premium bundle from Home's create tab and follows the
 * result back into Home. With the looper paused, each step that posts work needs an explicit idle.
 */
package com.galsalio.sdk.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.galsalio.android.iab.IabHelperTest;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.iab.BillingConfig;
import com.galsalio.sdk.content.iab.BillingManagerImpl;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy a bundle in the shop (J19): the store answers unpaid, and only the test's own purchase unlocks it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BundleDetailActivityTest {

    /**
     * Closes the picker screen, then walks Home through pause, stop and destroy if the second test
     * built it; JUnit makes a new instance per test, so mHome is null in the first test and the
     * null check lets one teardown serve both.
     */
    @After
    public void tearDown() {
        StoryPickerFragmentTest.closePicker();
        if (mHome != null) mHome.pause().stop().destroy();
    }
    /**
     * Story whose card must carry the premium badge and which the bundle page must hand back as
     * its result after a purchase.
     */
    private static final int STORY = 301;
    /**
     * The second test expects this story's bundle to be bundle 4, both in the content model and as
     * the "4" key of the user's ownedBundles.
     */
    private static final int FREE_STORY = 401; // Ocean Pack, free and premium in the local shop

    /**
     * Built only by the second test; held in a field so tearDown can destroy Home even when an
     * assertion fails midway.
     */
    private ActivityController<HomeActivity> mHome;

    /**
     * Billing service installed into the application; its buy call makes the purchase data that
     * onActivityResult is handed.
     */
    private BillingServiceStandIn mStore;
    /**
     * The public key becomes the app's IAB key, the private key signs purchases through
     * mStore.buy.
     */
    private KeyPair mKey;

    @Before
    public void setUp() throws Exception {
        // Dropping the shared context first makes the splash below build a fresh one, so state
        // from an earlier test does not carry over.
        GalsalioContext.clearInstance();
        mStore = IabHelperTest.installBillingStandIn(RuntimeEnvironment.getApplication());
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The bundle of the story is on sale (in the local shop), and the app holds the key the store signs with.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // The key size only has to yield a pair whose signatures the app can check with the public
        // half.
        g.initialize(1024);
        mKey = g.generateKeyPair();
        // getEncoded gives the public key's standard X.509 encoding, stored as Base64 on one line
        // with NO_WRAP.
        GalsalioContext.getInstance().getConfiguration().setIabKey(Base64.encodeToString(mKey.getPublic().getEncoded(), Base64.NO_WRAP));
        // Clearing the static INSTANCE field by reflection drops any manager kept from an earlier
        // test, whose key would differ from the one just set.
        Field instance = BillingManagerImpl.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Polls up to 500 rounds, each advancing the main looper by 100 ms of virtual time and
     * sleeping 20 ms of real time so background threads can post back; that is at most 50 s of
     * looper time and about 10 s of wall time. It returns silently on timeout, so callers assert
     * the condition afterwards.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the image loader delivers in batches
            Thread.sleep(20);
        }
    }

    @Test
    public void storeAnswersUnpaidUntilTheTestsOwnPurchase() throws Exception {
        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker();
        // The badge sits in the card's parent, not in the card picture itself, hence the getParent
        // step.
        View badge = ((View) StoryPickerFragmentTest.card(picker, STORY).getParent()).findViewById(R.id.story_premium_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // A locked story starts the shop instead of being picked; the started intent is read back
        // from the picker's activity.
        StoryPickerFragmentTest.tapStory(picker, STORY);
        Intent shop = shadowOf(picker.getActivity()).getNextStartedActivity();
        assertEquals("a locked story opens its bundle in the shop", BundleDetailActivity.class.getName(), shop.getComponent().getClassName());

        // The page is built from the very intent the picker started, so its bundle_id extra is the
        // one read below; 0 is only the fallback if it is missing.
        BundleDetailActivity detail = Robolectric.buildActivity(BundleDetailActivity.class, shop).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // This bundle object from the content model is read again after each purchase attempt, so
        // isOwned shows the state the page left.
        CharBundle bundle = GalsalioContext.getInstance().getContentModel().getBundle(shop.getIntExtra("bundle_id", 0));

        // The click launches the purchase activity; it is not run, and its outcome is fed straight
        // into onActivityResult with the request code the page expects.
        detail.findViewById(R.id.bundle_buy_btn).performClick();
        assertEquals(BillingServiceStandIn.ACTION_PURCHASE, shadowOf(detail).getNextStartedActivity().getAction());
        // A cancelled result with no data must keep the bundle locked, keep the page open and show
        // the user-cancelled alert.
        detail.onActivityResult(BillingConfig.IAB_RC_REQUEST, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("unpaid: the bundle stays locked", bundle.isOwned());
        assertFalse(detail.isFinishing());
        assertEquals(detail.getString(R.string.galsalio_shop_usercancelledpurchase_errormsg_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The same page must accept a second purchase attempt after a cancel.
        detail.findViewById(R.id.bundle_buy_btn).performClick();
        assertEquals(BillingServiceStandIn.ACTION_PURCHASE, shadowOf(detail).getNextStartedActivity().getAction());
        // mStore.buy signs the purchase with the private key that matches the public key set in
        // setUp, so the page treats it as paid.
        detail.onActivityResult(BillingConfig.IAB_RC_REQUEST, Activity.RESULT_OK, mStore.buy(bundle.productId, mKey.getPrivate()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bundle.isOwned());
        // On success the page finishes with RESULT_OK and returns STORY under CURRENT_STORY_ID,
        // the story that led into the shop.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(STORY, shadowOf(detail).getResultIntent().getIntExtra(StoryPickerFragment.CURRENT_STORY_ID, -1));
        String unlocked = detail.getString(R.string.z2_shop_bundle_unlock_toast_unlocked_permanently);
        // The unlock toast comes only after the bought bundle is downloaded, which takes looper
        // and real time, hence the polling wait before the assertion.
        await(() -> unlocked.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("the bought bundle is downloaded", unlocked, ShadowToast.getTextOfLatestToast());
    }

    /** A finger put down on the view at y0, moved to y1 and lifted, as touch events. */
    private static void drag(View v, float y0, float y1) {
        // All events share the down time t and x at the view's horizontal centre.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Ten moves 20 ms apart step evenly from y0 to y1, then the lift comes at 250 ms; for y0 =
        // 500 and y1 = 10 the fifth move is at 500 + (10 - 500) * 5 / 10 = 255.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y1, 0));
        // Idling afterwards lets the click or scroll the gesture caused run before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v) {
        // Starts and ends at the vertical centre, so with no movement the gesture reads as a tap
        // that goes through the real touch path rather than performClick.
        drag(v, v.getHeight() / 2f, v.getHeight() / 2f);
    }

    @Test
    public void freePremiumBundleIsGotFreeAndItsStoryOpensOnTheCreateTab() throws Exception {
        // Resets Parse state and signs up a fresh user, then clears the context so the splash
        // starts over with that user logged in.
        ParseTestSupport.reset();
        ParseTestSupport.signUp("ocean");
        GalsalioContext.clearInstance();
        Intent start = GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The Parse user is attached to the current user asynchronously, so the wait comes before
        // Home is built.
        ParseTestSupport.await(() -> GalsalioContext.getInstance().getCurrentUser().getParseUser() != null);
        // Reuses the intent the splash produced, pointed at the create tab through
        // EXTRA_NAVIGATE_TO_TAB.
        mHome = Robolectric.buildActivity(HomeActivity.class, start.putExtra(HomeActivity.EXTRA_NAVIGATE_TO_TAB, TabsController.TAB_CREATION)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        StoryPickerFragment picker = VideoTestSupport.fragment(mHome.get(), StoryPickerFragment.class);
        View grid = picker.getView().findViewById(R.id.assymetric_list_view);
        drag(grid, grid.getHeight() - 10, 10); // the new story is at the end of the grid
        View card = StoryPickerFragmentTest.card(picker, FREE_STORY);
        assertEquals(View.VISIBLE, ((View) card.getParent()).findViewById(R.id.story_premium_badge).getVisibility());
        // Home starts the shop for a result, unlike the picker screen in the first test, so the
        // request code is checked.
        tap(card);
        ShadowActivity.IntentForResult shop = shadowOf(mHome.get()).getNextStartedActivityForResult();
        assertEquals(StoryPickerFragment.REQUEST_OWN_BUNDLE, shop.requestCode);

        // The bundle page covers Home, as Android runs it.
        mHome.pause();
        // The page is set up between Home's pause and stop, the order Android uses when one
        // activity covers another, and Home's state is saved as it stops.
        ActivityController<BundleDetailActivity> page = Robolectric.buildActivity(BundleDetailActivity.class, shop.intent).setup();
        mHome.stop().saveInstanceState(new Bundle());
        BundleDetailActivity detail = page.get();
        shadowOf(Looper.getMainLooper()).idle();
        // A free premium bundle shows the promotion text and the for-free label on an enabled buy
        // button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.promotion_txt).getVisibility());
        assertEquals(detail.getString(R.string.galsalio_shop_tablecell_forfree_text),
                ((TextView) detail.findViewById(R.id.bundle_buy_btn_txt)).getText().toString());
        assertTrue(detail.findViewById(R.id.bundle_buy_btn).isEnabled());
        // No purchase result is fed here: getting the free bundle alone must own it and finish the
        // page.
        tap(detail.findViewById(R.id.bundle_buy_btn));
        await(detail::isFinishing);
        assertTrue("downloaded and owned", GalsalioContext.getInstance().getContentModel().getBundle(4).isOwned());
        ParseTestSupport.await(() -> {
            try {
                // fetch reloads the user from the server, so the check sees what was saved there;
                // any exception counts as not yet and the wait polls again.
                return ParseUser.getCurrentUser().fetch().getMap("ownedBundles").containsKey("4");
            } catch (Exception e) {
                return false;
            }
        });

        // The page closes; Home gets the result with the request code the app used, then resumes.
        page.pause();
        // Restart, deliver the result, then resume follows Android's order, so Home handles the
        // result before it is back in front.
        mHome.restart();
        // The result goes back under the intent the app started, so Home sees REQUEST_OWN_BUNDLE
        // as its request code.
        shadowOf(mHome.get()).receiveResult(shop.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        mHome.resume();
        // The page is stopped and destroyed only after Home resumed, as Android does for the
        // activity that was on top.
        page.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on Home, the free story must be the job's story and its record popup, tagged
        // SPRecordDlg, must be showing.
        assertEquals(FREE_STORY, GalsalioContext.getInstance().getJob().getStory().getId());
        DialogFragment popup = (DialogFragment) mHome.get().getSupportFragmentManager().findFragmentByTag("SPRecordDlg");
        assertNotNull("the record popup of the story", popup);
        assertTrue(popup.getDialog().isShowing());
    }
}
