/*
 * Shows the number of pending notifications, read from the SDK's shared preferences, as a centered
 * round badge. The badge is visible only while a Parse user is logged in and the stored count is
 * above zero. The constructor reads the dismissAfterWhile attribute, styles the view, sets its
 * initial visibility and registers a preference listener. Any later change to the count key runs
 * checkVisibility again. When the host fragment calls dismiss() and the attribute is set, the
 * badge hides after one second and writes the count back to zero, which fires the listener once
 * more.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.ui.profiles.controllers.NotificationBadgeController;

public class NotificationBadgeView extends TextView implements UserProfileNotificationFragment.OnNotificationBadgeDismiss {

    String TAG = "NotificationView";
    TextView textView;
    Context context;
    TypedArray attributes;
    /**
     * Taken from the dismissAfterWhile XML attribute and false when that attribute is absent;
     * dismiss() does nothing while it is false.
     */
    boolean disappear;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * anonymous listener passed inline could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (NotificationBadgeController.NOTIFICATION_COUNT_NAME.equals(key)) {
                checkVisibility();
            }
        }
    };

    public NotificationBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = this;
        this.context = context;
        // Attributes are read first so that disappear is settled before any dismiss() call can
        // reach this view.
        getAttributes(attrs);
        setBackgroundResource(R.drawable.notification_circle_background);
        setTextColor(getResources().getColor(R.color.neutral_light));
        setGravity(Gravity.CENTER);
        // Sets the starting state from the count already stored; after registration below, only
        // changes to the count key trigger a recheck.
        checkVisibility();

        SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(context);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * For example, a logged-in user with a stored count of 3 makes the badge VISIBLE with the text
     * "3". A count of 0, or no current user, makes it INVISIBLE, which hides it but keeps its
     * space in the layout.
     */
    private void checkVisibility() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            if (getNotificationCount() > 0) {
                setVisibility(VISIBLE);

                if (getVisibility() == VISIBLE) {
                    textView.setText(String.valueOf(getNotificationCount()));
                }
            } else {
                setVisibility(INVISIBLE);
            }
        } else {
            setVisibility(INVISIBLE);
        }
    }

    private void getAttributes(AttributeSet attrs) {

        attributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.NotificationBadgeView);

        // Only attributes actually set in XML are iterated, and the loop stops at the first match,
        // so an unset dismissAfterWhile leaves disappear false.
        final int N = attributes.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = attributes.getIndex(i);
            if (attr == R.styleable.NotificationBadgeView_dismissAfterWhile) {
                disappear = attributes.getBoolean(attr, false);
                break;
            }
        }
        // The array goes back to the framework pool here, so it must not be read after this call.
        attributes.recycle();
    }

    private int getNotificationCount() {

        SharedPreferences settings = GalsalioContext.config().getSharedPrefs(context);

        // A missing key yields 0, which checkVisibility treats as "nothing to show".
        int notificationNumber = settings.getInt(NotificationBadgeController.NOTIFICATION_COUNT_NAME, 0);
        return notificationNumber;
    }

    /**
     * Hides the badge at once instead of waiting for the listener, then clears the stored count.
     */
    public void inActivateNotificationView() {
        setVisibility(INVISIBLE);
        resetNotificationLabel();
    }
    private void resetNotificationLabel(){
        SharedPreferences settings = GalsalioContext.config().getSharedPrefs(context);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(NotificationBadgeController.NOTIFICATION_COUNT_NAME, 0);
        // commit writes synchronously and notifies registered listeners, including this view's,
        // whose recheck then keeps the badge invisible because the count is 0.
        editor.commit();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes the label from the stored count each time the view is attached while visible.
        if (getVisibility() == VISIBLE) {
            textView.setText(String.valueOf(getNotificationCount()));
        }
    }

    @Override
    public void dismiss() {
        // Only schedules a hide when the attribute was set and the badge is not INVISIBLE; a GONE
        // badge also passes this check.
        if ((getVisibility() != INVISIBLE) && disappear) {
            // The runnable runs on the view's UI thread 1000 ms later, so the badge stays on
            // screen for about a second after dismissal.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    inActivateNotificationView();
                }
            }, 1000);

        }
    }
}
