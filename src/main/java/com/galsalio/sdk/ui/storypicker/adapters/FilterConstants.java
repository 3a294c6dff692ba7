/*
 * Integer codes read from FilterItem: type tells static from dynamic filters, and subType picks
 * which story set a static filter shows.
 */
package com.galsalio.sdk.ui.storypicker.adapters;

public class FilterConstants {

    public static final int DYNAMIC_FILTER = 2;
    public static final int STATIC_FILTER = 1;

    public static final int STATIC_FILTER_TYPE_ALL = 1;
    public static final int STATIC_FILTER_TYPE_RECENT = 2;
    public static final int STATIC_FILTER_TYPE_PREMIUM = 3;
    public static final int STATIC_FILTER_TYPE_MINE = 4;

}
