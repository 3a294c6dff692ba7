/*
 * Tests the voucher flow from the settings screen to DisplayVoucherActivity in two ways: a scanned
 * QR code, and a link opened at launch. Each test first runs the splash to set up the app. In both
 * paths the link's code query parameter has to reach the display screen's intent data unchanged.
 * assertLookupRefused then opens that screen and polls until the toast saying the voucher was not
 * found appears.
 */
package com.galsalio.sdk.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Redeem a voucher from the QR screen or a link (J20, J30): the voucher service refuses and the app says so. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QRCodeActivityTest {

    @Before
    public void setUp() throws Exception {
        // The context is cleared so that runSplash builds it again for each test, and the camera
        // permission is granted for the QR screen.
        GalsalioContext.clearInstance();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scannedVoucherIsLookedUpAndRefused() throws Exception {
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        settings.goToVoucher(null);
        Intent scan = shadowOf(settings).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());

        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, scan).setup().get();
        // A ZXing Result, with no raw bytes and no result points, is fed straight to handleResult
        // in place of a camera scan; its text is a voucher link.
        qr.handleResult(new Result("http://app.galsalio.example/?target=voucher&code=SPRING-42", null, null, BarcodeFormat.QR_CODE));
        // The QR screen has to finish with RESULT_OK, and its result intent is handed back to
        // settings as if the started activity had returned.
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());

        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        Intent show = shadowOf(settings).getNextStartedActivity();
        assertEquals(DisplayVoucherActivity.class.getName(), show.getComponent().getClassName());
        // The code SPRING-42 from the scanned link has to arrive unchanged in the display intent's
        // data.
        assertEquals("SPRING-42", show.getData().getQueryParameter("code"));
        assertLookupRefused(show);
    }

    @Test
    public void aVoucherLinkIsLookedUpFromHome() throws Exception {
        Intent launched = GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://app.galsalio.example/?target=voucher&code=SHOP-1234")));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launched).setup().get();
        // Home, started from the intent the splash produced for the link, forwards to the settings
        // screen.
        Intent settingsIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, settingsIntent).setup().get();
        // Built from that intent, settings starts the voucher display with no tap.
        Intent show = shadowOf(settings).getNextStartedActivity();
        assertEquals("SHOP-1234", show.getData().getQueryParameter("code"));
        assertLookupRefused(show);
    }

    /** Opens the voucher screen of show and waits for the voucher service's refusal. */
    private static void assertLookupRefused(Intent show) throws InterruptedException {
        DisplayVoucherActivity screen = Robolectric.buildActivity(DisplayVoucherActivity.class, show).setup().get();
        String refused = screen.getString(R.string.z2_voucher_not_found);
        // Up to 300 rounds of idling plus a 20 ms sleep, about 6 seconds in all, give the lookup
        // time to answer; the loop stops early as soon as the latest toast matches.
        for (int i = 0; i < 300 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }
}
