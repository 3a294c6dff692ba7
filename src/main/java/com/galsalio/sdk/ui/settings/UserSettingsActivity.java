/*
 * Runs the settings screen: public methods that take a View start navigation, tracking, the age
 * dialog or the voucher scan. The voucher flow first checks camera permission, then opens
 * QRCodeActivity with request code 1. onActivityResult then accepts a URI whose "target" query
 * parameter is "voucher" and opens DisplayVoucherActivity. When that activity returns OK, its
 * result is passed on and this activity finishes. As the AgeGateDialog listener, it records
 * "age_updated" once an age is saved.
 */
package com.galsalio.sdk.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.menu.DLActivityConfiguration;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.RequestMultiPermissionEvent;
import com.galsalio.sdk.utils.permissions.AppPermissions;

/**
 * List of all Settings in the app
 */
public class UserSettingsActivity extends BaseActivity
        implements AgeGateDialog.OnAgeSelectedListener {
    /**
     * On an OK result for this request code, onActivityResult forwards the data as this activity's
     * own result and finishes.
     */
    public final static int REQUEST_CODE_DISPLAY_VOUCHER = 297;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionbarController toolbar = new ActionbarController(this, R.menu.menu_empty);
        toolbar.setCallback(this);
        setContentView(toolbar,R.layout.activity_user_settings);
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.SETTINGS());


        String action = getIntent().getAction();
        // Runs only on first creation, so recreation after a configuration change does not process
        // the voucher twice.
        if (savedInstanceState == null && action != null && action.equals("voucher")) {
            // Started with a voucher: handle it like a scanned code
            onActivityResult(1, RESULT_OK, getIntent());
        }
    }


    public void findFriends(View view) {
        Intent addFriendsIntent = GalsalioContext.getInstance().getNavController().getInviteFriendsIntent(this);
        // Users without a Parse user are sent for a result with code 1638; an OK result for that
        // code sets RESULT_OK on this activity.
        if (GalsalioContext.getInstance().getCurrentUser().getParseUser()!=null) {
            MaterialAnimations.launchActivityWithTransition(this, addFriendsIntent);
        }
        else {
            MaterialAnimations.launchActivityForResultWithTransition(this, addFriendsIntent, 1638);

        }

    }

    public void goToTutorial(View v) {
        Intent tutorialIntent = GalsalioContext.getInstance().getNavController().getInfoIntent(this);
        MaterialAnimations.launchActivityWithTransition(this, tutorialIntent);

    }

    public void goToFAQ(View v) {
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.SUPPORT());
        GalsalioContext.getInstance().getNavController().handleMenuItem(this, DLActivityConfiguration.ITEM_SUP);
    }

    public void goToRate(View v) {
        GalsalioContext.getInstance().getNavController().handleMenuItem(this, DLActivityConfiguration.ITEM_RATE);
    }

    public void goToTOU(View v) {
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.TERMS_OF_USE());
        goToTouWebpage();
    }

    public void goToVoucher(View v) {
        String[] denied = AppPermissions.getDeniedPermissions(this, new String[]{"android.permission.CAMERA"});
        // Any denied permission leads to a permission request on the bus, tagged with this class
        // name, instead of opening the scanner.
        if (denied.length > 0) {
            GalsalioContext.getInstance().
                    getBusInstance().post(new RequestMultiPermissionEvent(denied, UserSettingsActivity.class.getName()));
        } else {
            Intent intent = new Intent(this, QRCodeActivity.class);
            startActivityForResult(intent, 1);
        }
    }


    public void setAge(View v) {
        // Adds the dialog directly, with no check for an existing "AgeGateDialog" tag and no
        // change to the shown counter that AgeGateDialog.show keeps.
        AgeGateDialog ageDialog = new AgeGateDialog();


        // To prevent lifecycle error on some cases
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(ageDialog, "AgeGateDialog");
        ft.commitAllowingStateLoss();
    }


    public void likeOnFB(View v) {
        GalsalioContext.getInstance().getNavController().handleMenuItem(this, DLActivityConfiguration.ITEM_FB);
    }

    public void likeOnTwitter(View v) {
        GalsalioContext.getInstance().getNavController().handleMenuItem(this, DLActivityConfiguration.ITEM_TW);
    }

    public void likeOnGooglePlus(View v) {
        GalsalioContext.getInstance().getNavController().handleMenuItem(this, DLActivityConfiguration.ITEM_GOO);
    }
    public void makeAWish(View v) {
        Intent votingIntent = GalsalioContext.getInstance().getNavController().getVotingIntent(this);
        MaterialAnimations.launchActivityWithTransition(this, votingIntent);

    }

    @Override
    public void onAgeGateDialogClosed(boolean ageSelected) {

        // Written only when an age was saved, to GALSALIO_SHARED_PREFS with a synchronous commit.
        if (ageSelected) {
            SharedPreferences preferences = getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("age_updated", true);
            editor.commit();
        }
    }


    public void getVoucher(Uri uri) {
        Intent intent = new Intent(this, DisplayVoucherActivity.class);
        intent.setAction("voucher");
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CODE_DISPLAY_VOUCHER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1638 || requestCode == 1639) {
                setResult(RESULT_OK);
            }

            if (requestCode == 1) {
                // Expects the scanner's data URI, for example one ending in "?target=voucher",
                // which leads to getVoucher.
                Uri uri = data.getData();
                String target = uri.getQueryParameter("target");
                if (target != null && target.equals("voucher")) {
                    // It's this kind of code
                    getVoucher(uri);
                } else {
                    // Other kind of code ?
                    Toast.makeText(this, "Invalid code", Toast.LENGTH_LONG).show();
                }
            }

            // Reached after DisplayVoucherActivity returns OK, which ends the settings screen with
            // the same data.
            if (requestCode == REQUEST_CODE_DISPLAY_VOUCHER) {
                setResult(RESULT_OK, data);
                finish();
            }
        }

    }
}
