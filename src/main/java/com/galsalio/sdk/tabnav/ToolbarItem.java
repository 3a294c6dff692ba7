/*
 * Toolbar actions a tab can request through TabInfo.menuItems.
 */
package com.galsalio.sdk.tabnav;

public enum ToolbarItem {
    SEARCH_ITEM, ADD_FRIEND, SETTINGS, NOTIFICATIONS
}
