/*
 * Holds one story filter, shown either with bundled drawable ids or with remote image paths
 * depending on the constructor used. It also holds a priority that the list adapter sorts by and
 * an id string sent to tracking.
 */
package com.galsalio.sdk.ui.storypicker.adapters;

import java.io.Serializable;

public class FilterItem implements Serializable {

	public int id;
	public int type;
	public String name;
	public int priority;

	public int defaultRscId;
	public int selectedRscId;
	public String defaultRscUrl;
	public String selectedRscUrl;
	
	public int subType; // filter subtype
	public String idString; // filter id used for tracking


	/*
	 * Native images..
	 */
    public FilterItem(int id, int priority, int type, String idString, String name, int defaultIcon, int selectedIcon, int subType) {
        this.id = id;
        this.type = type;
        this.name = name;
		this.priority = priority;
        this.defaultRscId = defaultIcon;
        this.selectedRscId = selectedIcon;
        this.subType = subType;
		this.idString = idString;
    }

	/*
	 * External images..
	 */
    public FilterItem(int id, int priority, int type, String idString, String name, String defaultUrl, String selectedUrl) {
		// Leaves subType and both drawable ids at 0.
		this.id = id;
		this.type = type;
		this.name = name;
		this.priority = priority;

        this.defaultRscUrl = defaultUrl;
        this.selectedRscUrl = selectedUrl;

		this.idString = idString;
	}

	public String getNameForTracking() {
		// Falls back to the display name when no tracking id was given.
		return idString != null ? idString : name;
	}

}
