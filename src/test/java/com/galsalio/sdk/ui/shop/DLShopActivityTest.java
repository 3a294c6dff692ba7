/*
 * Checks the shop catalogue screen. After the splash start builds the content, DLShopActivity is
 * opened directly, the first page of its category pager is taken from ShopFragment's child
 * fragments, and the row titled like the first offered bundle must start BundleDetailActivity with
 * that bundle's id.
 */
package com.galsalio.sdk.ui.shop;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The old shop catalogue (J38): a category lists the bundles the user can get, and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DLShopActivityTest {

    @Before
    public void setUp() throws Exception {
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void listsTheBundlesOfACategoryAndOpensOne() {
        DLShopActivity shop = Robolectric.buildActivity(DLShopActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DLShopActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
        // position, so position 0 names the first category page.
        ShopListFragment page = (ShopListFragment) VideoTestSupport.fragment(shop, ShopFragment.class)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.list_pager + ":0");
        List<CharBundle> offered = page.getBundlesToShow();
        assertFalse("the first category offers bundles", offered.isEmpty());
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.bundles_list);
        // Only rows the RecyclerView has laid out are searched, so the first offered bundle has to
        // be on screen; if several titles match, the last one wins.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.bundle_title);
            if (title != null && offered.get(0).headline.equals(title.getText().toString())) row = list.getChildAt(i);
        }
        assertNotNull("the bundle's row shows its title", row);

        // The click must put the same bundle id the list offered into the bundle_id extra that the
        // bundle page reads.
        row.performClick();
        Intent detail = shadowOf(shop).getNextStartedActivity();
        assertEquals(BundleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(offered.get(0).bundleId, detail.getIntExtra("bundle_id", 0));
    }
}
