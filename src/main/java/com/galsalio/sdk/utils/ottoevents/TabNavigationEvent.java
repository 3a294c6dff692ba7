package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating that the hosting activity should change tabs
 */
public class TabNavigationEvent {

    public int tabPosition;

    /**
     * Position is stored unchecked, with no range check against the available tabs.
     */
    public TabNavigationEvent( int pos ) {
        tabPosition = pos;
    }
}
