/*
 * Serializable holder for one filter entry. One constructor builds static filters from drawable
 * resource ids and a subType; the other builds dynamic filters from icon URLs.
 */
package com.galsalio.sdk.ui.carousel.StoryPicker.adapters;

import java.io.Serializable;

public class FilterItem implements Serializable {
    public int id;
    public int type;
    public String name;
    public String idString;
    public int priority;
    public int defaultRscId;
    public int selectedRscId;
    public String defaultRscUrl;
    public String selectedRscUrl;
    public int subType;

    /**
     * Static-filter form, which leaves the two URL fields null.
     */
    public FilterItem(int id, int priority, int type, String idStr, String name, int defaultRscId, int selectedRscId, int stdType) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.priority = priority;
        this.defaultRscId = defaultRscId;
        this.selectedRscId = selectedRscId;
        this.subType = stdType;
        this.idString = idStr;
    }

    /**
     * Dynamic-filter form, which leaves both resource ids and subType at 0.
     */
    public FilterItem(int id, int priority, int type, String idStr, String name, String defRscUrl, String selectedRscUrl) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.priority = priority;
        this.defaultRscUrl = defRscUrl;
        this.selectedRscUrl = selectedRscUrl;
        this.idString = idStr;
    }

    /**
     * Uses the display name when no id string was given.
     */
    public String getNameForTracking() {
        return idString != null ? idString : name;
    }
}
