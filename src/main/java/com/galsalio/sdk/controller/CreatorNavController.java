/*
 * Tracks which creator screen (BG, FX or AUDIO) is selected and tells registered listeners when it
 * changes. Each changeScreen call locks out further changes until the animationTimeout callback
 * sets changeScreenEnabled back to true, so requests arriving while the lock is held are dropped
 * with a warning.
 */
package com.galsalio.sdk.controller;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.utils.TimerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles navigation for creator.  Existing at sibling level with VideoController and AudioController, etc.
 */
public class CreatorNavController {

	private TimerUtil animationTimeout;
	private boolean changeScreenEnabled = true;
	private List<NavEventListener> listeners;
	private ScreenType selectedScreen;


    public enum ScreenType {
        BG, FX, AUDIO
    }

    /**
	 * Constructor
	 */
	public CreatorNavController() {
		// Without an explicit screen the creator starts on AUDIO.
		init(ScreenType.AUDIO);
	}

    /**
     * Constructor w/ specific default screen
     * @param screenType
     */
    public CreatorNavController(ScreenType screenType) {
        init(screenType);
    }

    private void init(ScreenType screenType) {
        listeners = new ArrayList<NavEventListener>();
        selectedScreen = screenType;
        // One timer serves every screen change, and its callback is the only place the lock taken
        // in changeScreen is released.
        animationTimeout = new TimerUtil(500, 1);
    }

    /**
     * Change to another screen
     * @param viewState
     */
    public void changeScreen(final ScreenType viewState, boolean isHardwareBack) {
        if (!changeScreenEnabled) {
            // Eat keys pressed too fast
            DefaultLogger.w(CreatorNavController.class.getSimpleName(), "You're mashing the keys too fast.  Slow it down.");
            return;
        }

        // The lock is taken even when the target equals the current screen, so a repeated request
        // for the same screen still blocks the next one.
        changeScreenEnabled = false;
        animationTimeout.stopTimer();
        animationTimeout.startTimer(new TimerUtil.TimerCallback() {
            @Override
            public void onTimer(int count, boolean lastTime) {
                changeScreenEnabled = true;
            }
        });

        ScreenType prevScreen = selectedScreen;
        selectedScreen = viewState;
        // For example, FX to FX calls no listener, while FX to BG calls each listener once with
        // (FX, BG, isHardwareBack).
        if (prevScreen != viewState) {
            for (NavEventListener listener : listeners) {
                listener.onScreenChanged(prevScreen, viewState, isHardwareBack);
            }
        }
    }

    public ScreenType getCurrentScreen() {
        return selectedScreen;
    }

    public boolean isChangeScreenEnabled() {
        return changeScreenEnabled;
    }

    public void addListener(NavEventListener listener) {
        // A listener already present is not added again, so it is notified at most once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NavEventListener listener) {
        listeners.remove(listener);
    }

    public interface NavEventListener {
        void onScreenChanged(ScreenType prevScreen, ScreenType toScreen, boolean isHardwareBack);
    }
}
