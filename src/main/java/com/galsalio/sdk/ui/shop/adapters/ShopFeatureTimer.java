/*
 * Cycles through a list of featured bundles. Each timer callback advances a position index and
 * tells the owning ShopListAdapter to redraw its feature cell. The timer runs only while cycling
 * is enabled and the list is non-empty. setBundles, setCycleEnabled and removeBundle each end in
 * update, which starts or stops the timer to match. The position wraps with modulo against the
 * current list size, so reads stay within the list.
 */
package com.galsalio.sdk.ui.shop.adapters;

import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.utils.TimerUtil;

import java.util.Iterator;
import java.util.List;

public class ShopFeatureTimer implements TimerUtil.TimerCallback
{
    private static final int FEATURES_SWITCH_SMALL_DELAY = 500;
    private static final int FEATURES_SWITCH_DELAY = 4000;
    private List<CharBundle> bundles;
    private TimerUtil timer;
    private boolean isRunning = false;
    private boolean timerEnabled = true;
    /**
     * Index of the bundle currently shown; it is wrapped against bundles.size() before each read,
     * since the list can shrink under it.
     */
    private int pos = 0;

    private ShopListAdapter listener;

    public ShopFeatureTimer(ShopListAdapter listener)
    {
        this.listener = listener;
        timer = new TimerUtil(FEATURES_SWITCH_DELAY, 0);
    }

    public void setBundles(List<CharBundle> bundles)
    {
        // The caller's list is kept as is, so the later iterator.remove in removeBundle edits that
        // same list.
        this.bundles = bundles;
        update();
    }

    public void setCycleEnabled(boolean enabled)
    {
        this.timerEnabled = enabled;
        update();
    }

    public void removeBundle(int bundleId)
    {
        if (!isEmpty())
        {
            Iterator<CharBundle> iterator = bundles.iterator();
            while (iterator.hasNext())
            {
                CharBundle obj = iterator.next();
                if (obj.getId() == bundleId)
                {
                    iterator.remove();
                }
            }
            if (!isEmpty())
            {
                if (pos >= bundles.size())
                {
                    // Example: with 3 bundles left and pos 4, pos becomes 1.
                    pos %= bundles.size();
                }
                // The position may now point at a different bundle, so the feature cell is
                // refreshed right away instead of on the next tick.
                showCurBundle();
                update();
            }
            else
            {
                // no bundles left to cycle through, stop the timer
                update();
            }
        }
    }

    public CharBundle getCurBundle()
    {
        if (isEmpty())
        {
            return null;
        }
        else
        {
            if (pos >= bundles.size())
            {
                pos %= bundles.size();
            }
            return bundles.get(pos);
        }
    }

    public boolean isEmpty()
    {
        return bundles == null || bundles.isEmpty();
    }

    private void update()
    {
        // The timer should run only when cycling is enabled and there is something to cycle;
        // isRunning guards against starting or stopping twice.
        boolean isNeedsToBeRun = timerEnabled && !isEmpty();
        if (!isRunning && isNeedsToBeRun)
        {
            startTimer();
        }
        else if (isRunning && !isNeedsToBeRun)
        {
            stopTimer();
        }
    }

    private void startTimer()
    {
        isRunning = true;
        // Draws the current bundle immediately so it appears before the first timer callback.
        showCurBundle();
        timer.startTimer(this);
    }

    private void stopTimer()
    {
        isRunning = false;
        timer.stopTimer();
    }

    @Override
    public void onTimer(int count, boolean shutedDown)
    {
        // Example: with 3 bundles and pos 2, pos goes to 3 and wraps to 0, restarting the cycle at
        // the first bundle.
        pos++;
        if (pos >= bundles.size())
        {
            pos %= bundles.size();
        }
        showCurBundle();
    }

    private void showCurBundle()
    {
        listener.onUpdateFeature();
    }
}
