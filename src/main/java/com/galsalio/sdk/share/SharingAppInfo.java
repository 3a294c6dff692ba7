/*
 * Each instance is a share-chooser row: either an activity resolved by PackageManager and typed by
 * matching its component against ShareApp, or a synthetic item built from a given icon, name and
 * type code. The sorter fills in the ranking fields and compareTo reads them.
 */
package com.galsalio.sdk.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * One row of the share list: a resolved activity (APP) or a synthetic item (SHOW_MORE, COPY_LINK,
 * GALSALIO_CHAT).
 */
public class SharingAppInfo implements Comparable<SharingAppInfo> {
    public static final int APP = 1;
    public static final int SHOW_MORE = 2;
    public static final int COPY_LINK = 3;
    public static final int GALSALIO_CHAT = 4;


	private Drawable icon;
    private String name;
	private ComponentName componentName;
	private ShareApp appType;
	private ResolveInfo appInfo;
	private PackageManager pm;
	
	public int numShares = 0;
	public long lastShareTime = 0;
    /**
     * Default rank for types missing from the preferred list, placing them after every preferred
     * app on ties.
     */
    public int preferredPos = 999;
	public boolean canSendLink = false;
	public boolean canSendFile = false;

    /**
     * Position before sorting, used as the last tiebreak.
     */
    public int listPos;
    public int infoType;
    public Intent intent;

	public SharingAppInfo(PackageManager pm, ResolveInfo appInfo) {
		this.appInfo = appInfo;
		this.componentName = getComponentNameFromResolveInfo(appInfo);
		this.appType = getTypeFromComponent(componentName);
		this.pm = pm;
        this.infoType = APP;
	}

    public SharingAppInfo(Drawable icon, String name, int infoType) {
        this.icon = icon;
        this.name = name;
        this.infoType = infoType;
    }

	/**
	 * The label is loaded on first call and cached; synthetic items return the name they were
	 * built with.
	 */
	public String getName() {
        if (name == null) {
            name = appInfo.loadLabel(pm).toString();
        }
		return name;
	}

	public Drawable getIcon() {
        if (icon == null) {
            icon = appInfo.loadIcon(pm);
        }
		return icon;
	}
	
	public ComponentName getComponent() {
		return componentName;
	}
	
	/**
	 * Known types use the enum name, so every activity of one app shares one ID and one share
	 * count; OTHER falls back to the flattened component, and synthetic items use their type code,
	 * e.g. "2" for SHOW_MORE. An APP with no component gives null.
	 */
	public String getId() {
        if (infoType == APP) {
            if (appType != null && appType.isUnique()) {
                return appType.name();
            }
            return componentName == null ? null : componentName.flattenToString();
        } else {
            return String.valueOf(infoType);
        }
	}
	
	public ShareApp getType() {
		return appType;
	}

	public String getTrackingName() {
		return appType.getTrackingName();
	}
	
	/**
	 * A null component matches no constant and yields OTHER; otherwise the first declared match
	 * wins.
	 */
	private static ShareApp getTypeFromComponent(ComponentName component) {
		ShareApp type = ShareApp.OTHER;
		
		for (ShareApp app : ShareApp.values()) {
			if (app.matchesComponent(component)) {
				type = app;
				break;
			}
		}
		
		return type;
	}

	private ComponentName getComponentNameFromResolveInfo(ResolveInfo appInfo) {
		ComponentName compName = null;
		
		if (appInfo != null && appInfo.activityInfo != null) {
			ActivityInfo activityInfo = appInfo.activityInfo;

			compName = new ComponentName(activityInfo.applicationInfo.packageName,
					activityInfo.name);
		}
		
		return compName;
	}




    @Override
    public int compareTo(SharingAppInfo another) {
        // Arguments are reversed so the more recent share sorts first: times 500 and 300 give 300
        // compared to 500, which is -1, putting the 500 item ahead; never-shared items have 0 and
        // sort last.
        int comp =  Long.valueOf(another.lastShareTime).compareTo(lastShareTime);
        if (comp == 0) {
            // A lower preferredPos sorts first.
            comp = Integer.valueOf(preferredPos).compareTo(another.preferredPos);
        }
        if (comp == 0) {
            comp = Integer.valueOf(listPos).compareTo(another.listPos);
        }
        return comp;
    }
}
