package com.galsalio.sdk.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.galsalio.android.iab.IabHelperTest;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.iab.BillingConfig;
import com.galsalio.sdk.content.iab.BillingManagerImpl;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy a bundle in the shop (J19): the store answers unpaid, and only the test's own purchase unlocks it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BundleDetailActivityTest {

    @After
    public void tearDown() {
        StoryPickerFragmentTest.closePicker();
    }
    private static final int STORY = 301;

    private BillingServiceStandIn mStore;
    private KeyPair mKey;

    @Before
    public void setUp() throws Exception {
        GalsalioContext.clearInstance();
        mStore = IabHelperTest.installBillingStandIn(RuntimeEnvironment.getApplication());
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The bundle of the story is on sale (in the local shop), and the app holds the key the store signs with.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        mKey = g.generateKeyPair();
        GalsalioContext.getInstance().getConfiguration().setIabKey(Base64.encodeToString(mKey.getPublic().getEncoded(), Base64.NO_WRAP));
        Field instance = BillingManagerImpl.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the image loader delivers in batches
            Thread.sleep(20);
        }
    }

    @Test
    public void storeAnswersUnpaidUntilTheTestsOwnPurchase() throws Exception {
        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker();
        View badge = ((View) StoryPickerFragmentTest.card(picker, STORY).getParent()).findViewById(R.id.story_premium_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        StoryPickerFragmentTest.tapStory(picker, STORY);
        Intent shop = shadowOf(picker.getActivity()).getNextStartedActivity();
        assertEquals("a locked story opens its bundle in the shop", BundleDetailActivity.class.getName(), shop.getComponent().getClassName());

        BundleDetailActivity detail = Robolectric.buildActivity(BundleDetailActivity.class, shop).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CharBundle bundle = GalsalioContext.getInstance().getContentModel().getBundle(shop.getIntExtra("bundle_id", 0));

        detail.findViewById(R.id.bundle_buy_btn).performClick();
        assertEquals(BillingServiceStandIn.ACTION_PURCHASE, shadowOf(detail).getNextStartedActivity().getAction());
        detail.onActivityResult(BillingConfig.IAB_RC_REQUEST, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("unpaid: the bundle stays locked", bundle.isOwned());
        assertFalse(detail.isFinishing());
        assertEquals(detail.getString(R.string.galsalio_shop_usercancelledpurchase_errormsg_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        detail.findViewById(R.id.bundle_buy_btn).performClick();
        assertEquals(BillingServiceStandIn.ACTION_PURCHASE, shadowOf(detail).getNextStartedActivity().getAction());
        detail.onActivityResult(BillingConfig.IAB_RC_REQUEST, Activity.RESULT_OK, mStore.buy(bundle.productId, mKey.getPrivate()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bundle.isOwned());
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(STORY, shadowOf(detail).getResultIntent().getIntExtra(StoryPickerFragment.CURRENT_STORY_ID, -1));
        String unlocked = detail.getString(R.string.z2_shop_bundle_unlock_toast_unlocked_permanently);
        await(() -> unlocked.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("the bought bundle is downloaded", unlocked, ShadowToast.getTextOfLatestToast());
    }
}
