/*
 * Runs the splash before each test to set up the app, then opens DLSettingsActivity and checks its
 * list against its own adapter. The first row's title must show the first bundle's headline, and
 * tapping that row must start BundleDetailActivity with that bundle's id.
 */
package com.galsalio.sdk.ui.settings;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old shop settings (J38): the user's bundles are listed, and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShopSettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void listsTheBundlesAndOpensOne() {
        DLSettingsActivity settings = Robolectric.buildActivity(DLSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DLSettingsActivity.class)).setup().get();
        // Idling the main looper lets the list fill and lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Only a non-empty list passes, and the lines after it read item 0.
        assertTrue("the user's bundles are listed", list.getAdapter().getCount() > 0);
        CharBundle first = (CharBundle) list.getAdapter().getItem(0);
        // Compares the adapter's first item with the title in the first laid-out row.
        assertEquals(first.headline, ((TextView) list.getChildAt(0).findViewById(R.id.purchase_title)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(settings).getNextStartedActivity();
        assertEquals(BundleDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A missing bundle_id extra would read as the default 0.
        assertEquals(first.getId(), detail.getIntExtra("bundle_id", 0));
    }
}
