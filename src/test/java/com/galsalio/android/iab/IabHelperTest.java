package com.galsalio.android.iab;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The billing rules behind buying a bundle: setup, purchase flow results, signatures, inventory. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class IabHelperTest {
    private static final String SKU = "com.galsalio.bundle.test";
    private static final int RC = 10001;

    private Application app;
    private KeyPair appKey;
    private Activity activity;

    /** Installs the store's billing service on the device, as the store app would. */
    public static BillingServiceStandIn installBillingStandIn(Application app) throws Exception {
        BillingServiceStandIn service = new BillingServiceStandIn(app);
        ComponentName cn = new ComponentName(IabHelper.VENDING_PACKAGE, "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(cn);
        pm.addIntentFilterForService(cn, new IntentFilter(IabHelper.BIND_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(cn, service);
        return service;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        appKey = newKey();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static KeyPair newKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    private IabHelper setUpHelper(int expectedResponse) {
        IabHelper helper = new IabHelper(app, Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP));
        AtomicReference<IabResult> setup = new AtomicReference<>();
        helper.startSetup(setup::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expectedResponse, setup.get().getResponse());
        return helper;
    }

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 100 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ref.get();
    }

    private IabResult[] purchase(IabHelper helper, AtomicReference<Purchase> bought) {
        IabResult[] result = new IabResult[1];
        helper.launchPurchaseFlow(activity, SKU, RC, (r, p) -> { result[0] = r; bought.set(p); });
        assertNotNull("the store's purchase screen is opened", shadowOf(activity).getNextStartedActivity());
        return result;
    }

    private Inventory inventory(IabHelper helper, AtomicReference<IabResult> result) throws InterruptedException {
        AtomicReference<Inventory> inv = new AtomicReference<>();
        helper.queryInventoryAsync(true, Collections.singletonList(SKU), (r, i) -> { result.set(r); inv.set(i); });
        return await(inv);
    }

    @Test
    public void withoutTheStoreSetupReportsBillingUnavailable() {
        setUpHelper(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }

    @Test
    public void aPurchaseCountsOnlyWhenTheStoreCompletesItWithTheAppsKey() throws Exception {
        BillingServiceStandIn store = installBillingStandIn(app);
        IabHelper helper = setUpHelper(IabHelper.BILLING_RESPONSE_RESULT_OK);
        AtomicReference<IabResult> queried = new AtomicReference<>();
        assertFalse(inventory(helper, queried).hasPurchase(SKU));
        assertTrue(queried.get().isSuccess());

        AtomicReference<Purchase> bought = new AtomicReference<>();
        IabResult[] result = purchase(helper, bought);
        assertFalse("another request's result is not taken", helper.handleActivityResult(RC + 1, Activity.RESULT_OK, null));
        assertTrue(helper.handleActivityResult(RC, Activity.RESULT_CANCELED, null));
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, result[0].getResponse());
        assertNull(bought.get());

        result = purchase(helper, bought);
        assertTrue(helper.handleActivityResult(RC, Activity.RESULT_OK, store.buy(SKU, appKey.getPrivate())));
        assertTrue(result[0].isSuccess());
        assertEquals(SKU, bought.get().getSku());
        assertFalse(bought.get().getToken().isEmpty());
        assertTrue(inventory(helper, queried).hasPurchase(SKU));
    }

    @Test
    public void purchasesSignedWithAnotherKeyAreRefused() throws Exception {
        BillingServiceStandIn store = installBillingStandIn(app);
        IabHelper helper = setUpHelper(IabHelper.BILLING_RESPONSE_RESULT_OK);
        AtomicReference<Purchase> bought = new AtomicReference<>();
        IabResult[] result = purchase(helper, bought);
        helper.handleActivityResult(RC, Activity.RESULT_OK, store.buy(SKU, newKey().getPrivate()));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
        assertNull(bought.get());

        AtomicReference<IabResult> queried = new AtomicReference<>();
        assertFalse(inventory(helper, queried).hasPurchase(SKU));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, queried.get().getResponse());
    }
}
