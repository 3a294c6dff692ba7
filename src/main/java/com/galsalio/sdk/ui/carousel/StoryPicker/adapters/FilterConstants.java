/*
 * Integer codes for filters: three static filter kinds, stored in subType, and two values telling
 * static filters from dynamic ones.
 */
package com.galsalio.sdk.ui.carousel.StoryPicker.adapters;

public class FilterConstants {
    public static final int STATIC_FILTER_TYPE_ALL = 1;
    public static final int STATIC_FILTER_TYPE_RECENT = 2;
    public static final int STATIC_FILTER_TYPE_PREMIUM = 3;

    public static final int STATIC_FILTER = 1;
    public static final int DYNAMIC_FILTER = 2;
}
