/*
 * Builds the settings screen from the intent that the nav controller returns for a bare Activity,
 * then checks each row by its visible text. The tap helper finds the single view showing a string,
 * clicks it, idles the main looper and returns the next started intent, or null when nothing was
 * started. The tests compare that intent's component or data URI. The age row instead opens a
 * dialog fragment, and the age typed there is read back from the config and flagged in shared
 * preferences. A scanned link that is not a voucher gets the "Invalid code" toast.
 */
package com.galsalio.sdk.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.DLActivityConfiguration;
import com.galsalio.sdk.ui.intro.TutorialActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.profiles.InviteFriendsActivity;
import com.galsalio.sdk.ui.shop.VotingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub (J31): every item reaches its screen or web page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserSettingsActivityTest {

    private UserSettingsActivity settings;

    @Before
    public void setUp() {
        ParseTestSupport.initApp();
        // The plain Activity serves only as the context passed to getUserSettingsIntent.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The camera permission is granted because the voucher row opens the QR scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        settings = Robolectric.buildActivity(UserSettingsActivity.class,
                GalsalioContext.getInstance().getNavController().getUserSettingsIntent(from)).setup().get();
    }

    /** Taps the row showing the text of textId and returns what it started. */
    private Intent tap(int textId) {
        ArrayList<View> rows = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(rows, settings.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a label that also appears in another row fails here
        // instead of clicking the wrong view.
        assertEquals(1, rows.size());
        rows.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's getNextStartedActivity returns null when no activity was started, which is
        // what the age check relies on.
        return shadowOf(settings).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void everyItemReachesItsScreenOrPage() {
        assertEquals(TutorialActivity.class.getName(), screen(tap(R.string.settings_tutorial)));
        assertEquals(QRCodeActivity.class.getName(), screen(tap(R.string.settings_voucher)));
        assertEquals(VotingActivity.class.getName(), screen(tap(R.string.settings_wish)));
        assertEquals(InviteFriendsActivity.class.getName(), screen(tap(R.string.settings_find_friends)));

        // Rows that open a link are checked by the started intent's data URI, taken from a
        // DLActivityConfiguration constant or a string resource.
        assertEquals(Uri.parse("mailto:support@galsalio.example"), tap(R.string.settings_faq).getData());
        assertEquals(Uri.parse(DLActivityConfiguration.rate), tap(R.string.settings_rate).getData());
        assertEquals(Uri.parse(settings.getString(R.string.galsalio_tou_url)), tap(R.string.settings_terms).getData());
        assertEquals(Uri.parse(DLActivityConfiguration.fb), tap(R.string.settings_facebook).getData());
        assertEquals(Uri.parse(DLActivityConfiguration.tw), tap(R.string.settings_twitter).getData());
        assertEquals(Uri.parse(DLActivityConfiguration.goo), tap(R.string.settings_google_plus).getData());

        // The age row starts no activity; it shows AgeGateDialog through the support fragment
        // manager.
        assertNull(tap(R.string.settings_age));
        AgeGateDialog age = (AgeGateDialog) settings.getSupportFragmentManager().findFragmentByTag("AgeGateDialog");
        ((EditText) age.getView().findViewById(R.id.age_picker)).setText("12");
        age.getView().findViewById(R.id.okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, GalsalioContext.config().getUserAge(settings));
        assertTrue(settings.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE).getBoolean("age_updated", false));
    }

    @Test
    public void scannedCodeThatIsNoVoucherIsRefused() {
        Intent scan = tap(R.string.settings_voucher);
        // A link with target=profile instead of target=voucher is refused: the toast appears and
        // no activity starts.
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("http://app.galsalio.example/?target=profile&u=someone")));

        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
