/*
 * Builds share-target lists by asking PackageManager which activities handle given share intents,
 * wrapping each in SharingAppInfo and ranking them with share history stored as JSON in shared
 * preferences. notifyAppShared records a share under an item's ID, and sortAppList reads that
 * history to order lists by most recent share, then by PREFERRED_APPS order, then by original
 * position. The constructor registers the default SMS package first, so SMS activities are typed
 * correctly in later lookups.
 */
package com.galsalio.sdk.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.json.JSONParser;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingAppListSorting {
	static String TAG = "SharingAppListSorting";
	
	private static final String PREFS_KEY_SHARE_COUNTS = "SHARE_COUNTS";
	
	/**
	 * An app's index here becomes its preferredPos, so earlier entries rank higher among items
	 * with the same last share time.
	 */
	private static final ShareApp[] PREFERRED_APPS = {
		ShareApp.FACEBOOK_MESSENGER,
		ShareApp.WHATSAPP,
		ShareApp.FACEBOOK,
		ShareApp.SMS,
		ShareApp.EMAIL,
		ShareApp.GMAIL,
		ShareApp.VIBER,
		ShareApp.TUMBLR,
		ShareApp.YOUTUBE,
                ShareApp.TWITTER,
		ShareApp.CLIPBOARD,
		ShareApp.INSTAGRAM,
		ShareApp.KIK,
		ShareApp.KAKAO,
		ShareApp.WECHAT,
		ShareApp.LINE,
        ShareApp.VKONTAKTE,
        ShareApp.MAIL_RU,
	};
	
	private SharedPreferences prefs;
	private PackageManager packageManager;
	
	public SharingAppListSorting(Context context) {
		prefs = GalsalioContext.config().getSharedPrefs(context);
		packageManager = context.getPackageManager();
        ShareApp.addSmsPackageDetection(context);
	}
	
	public List<SharingAppInfo> getLinkAppList(Intent intent) {
		return getAppList(intent, false, true);
	}
	
	public List<SharingAppInfo> getFileAppList(Intent intent) {
		return getAppList(intent, true, false);
	}
	
	/**
	 * Clipboard entries are dropped, and every remaining item gets the same link and file flags
	 * passed in.
	 */
	private List<SharingAppInfo> getAppList(Intent intent, boolean canSendFile, boolean canSendLink) {
		List<ResolveInfo> resolveInfoList = this.packageManager.queryIntentActivities(intent, 0);

		List<SharingAppInfo> appInfoList = new ArrayList<SharingAppInfo>();
		for (ResolveInfo resolveInfo : resolveInfoList) {
			SharingAppInfo appInfo = new SharingAppInfo(packageManager, resolveInfo);
			if (appInfo.getType() != ShareApp.CLIPBOARD) {
				appInfo.canSendFile = canSendFile;
				appInfo.canSendLink = canSendLink;
				appInfoList.add(appInfo);
			}
		}
		
		return sortAppList(appInfoList);
	}
	
	/**
	 * Returns the first link-capable activity of the requested type, also marked canSendFile when
	 * a file-capable activity of that type exists; if only a file-capable one exists it is
	 * returned with just canSendFile, and null when neither does.
	 */
	public SharingAppInfo getShareApp(Intent linkIntent, Intent fileIntent, ShareApp shareAppType) {
		List<ResolveInfo> linkInfo = this.packageManager.queryIntentActivities(linkIntent, 0);
		List<ResolveInfo> fileInfo = this.packageManager.queryIntentActivities(fileIntent, 0);
		
        SharingAppInfo reqSharingAppInfo = null;
        for (ResolveInfo resolveInfo : linkInfo) {
        	SharingAppInfo appInfo = new SharingAppInfo(packageManager, resolveInfo);
            appInfo.canSendLink = true;
			if (appInfo.getType() == shareAppType) {	
				reqSharingAppInfo = appInfo;
                break;
			}
        }
        for (ResolveInfo resolveInfo : fileInfo) {
            SharingAppInfo appInfo = new SharingAppInfo(packageManager, resolveInfo);
            appInfo.canSendFile = true;
            if (appInfo.getType() == shareAppType) {
                if (reqSharingAppInfo != null) {
                    reqSharingAppInfo.canSendFile = true;
                } else {
                    reqSharingAppInfo = appInfo;
                }
                break;
            }
        }
		
		return reqSharingAppInfo;
	}
	
	/**
	 * Merges both queries by ID into one list and marks each item with what it can send.
	 */
	public List<SharingAppInfo> getAppList(Intent linkIntent, Intent fileIntent) {
		List<ResolveInfo> linkInfo = this.packageManager.queryIntentActivities(linkIntent, 0);
		List<ResolveInfo> fileInfo = this.packageManager.queryIntentActivities(fileIntent, 0);
		
		Map<String, SharingAppInfo> appInfoMap = new HashMap<String, SharingAppInfo>();
		List<SharingAppInfo> appInfoList = new ArrayList<SharingAppInfo>();
		
		for (ResolveInfo resolveInfo : linkInfo) {
			SharingAppInfo appInfo = new SharingAppInfo(packageManager, resolveInfo);
			if (appInfo.getType() != ShareApp.CLIPBOARD) {
				appInfo.canSendLink = true;
				appInfoList.add(appInfo);
				appInfoMap.put(appInfo.getId(), appInfo);
			}
		}
		// pos is the insertion point for file-only apps and follows the last item seen in both
		// lists, so each new one lands after its predecessor in file-query order. Example: link
		// [A, B] and file [X, B, Y] give [X, A, B], then pos 3 after B, then [X, A, B, Y].
		int pos = 0;
		for (ResolveInfo resolveInfo : fileInfo) {
			SharingAppInfo appInfo = new SharingAppInfo(packageManager, resolveInfo);
            // Clipboard and SMS are not offered for file sharing
			if (appInfo.getType() != ShareApp.CLIPBOARD && appInfo.getType() != ShareApp.SMS) {

				// Update existing entry, or create new entry
				if (appInfoMap.containsKey(appInfo.getId())) {
					appInfo = appInfoMap.get(appInfo.getId());
					appInfo.canSendFile = true;
                    pos = appInfoList.indexOf(appInfo);
				} else {
					appInfo.canSendFile = true;
					appInfoList.add(pos, appInfo);
					appInfoMap.put(appInfo.getId(), appInfo);
				}
                pos++;
			}
		}
		
		return sortAppList(appInfoList);
	}
	
	/**
	 * Unlike the other list builders, this one keeps clipboard entries and leaves both send flags
	 * false.
	 */
	public List<SharingAppInfo> getAppList(Intent intent) {
		List<ResolveInfo> resolveInfoList = this.packageManager.queryIntentActivities(intent, 0);
		List<SharingAppInfo> pkgAppsList = new ArrayList<SharingAppInfo>(); 
		
		for (ResolveInfo resolveInfo : resolveInfoList) {
			SharingAppInfo appInfo = new SharingAppInfo(this.packageManager, resolveInfo);
			pkgAppsList.add(appInfo);
		}
		
		// Sort packages by best match
		return sortAppList(pkgAppsList);
	}


    /**
     * Notify that an app was shared using its unique ID
     */
	public void notifyAppShared(SharingAppInfo appInfo) {
        notifyAppShared(appInfo.getId());
	}

    /**
     * Notify that an app was shared using the ShareApp enum
     */
    public void notifyAppShared(ShareApp appType) {
        notifyAppShared(appType.name());
    }

    /**
     * Read-modify-write of the whole history: parse, add the key, serialize, then commit
     * synchronously. Nothing is stored when prefs or the key is null, e.g. an APP with no
     * component.
     */
    private void notifyAppShared(String key) {
        if (this.prefs != null && key != null) {
            ShareCountInfo shareCounts = getShareCounts(); // parse existing data
            shareCounts.add(key); // update

            // save
            String jsonToSave = JSONParser.toJSON(shareCounts).toString();
            this.prefs.edit().putString(PREFS_KEY_SHARE_COUNTS, jsonToSave).commit();
            DefaultLogger.d(TAG, "share count saved - " + jsonToSave);
        }
    }
	
	/**
	 * A missing, unparseable or empty stored value yields a fresh ShareCountInfo, so callers never
	 * get null.
	 */
	private ShareCountInfo getShareCounts() {
		ShareCountInfo info = null;
		try {
			String shareJsonStr = this.prefs.getString(PREFS_KEY_SHARE_COUNTS, null);
			if (shareJsonStr != null) {
				info = JSONParser.parse(new JSONObject(shareJsonStr), ShareCountInfo.class);
				DefaultLogger.d(TAG, "getShareCounts - "+shareJsonStr+" / "+info);
				if (info == null || info.packages == null) info = new ShareCountInfo();
			}
			else {
				info = new ShareCountInfo();
			}
		} catch (JSONException e) {
			info = new ShareCountInfo();
		}
		
		return info;
	}
	
	/**
	 * Reads the history once, fills each item's ranking fields, then sorts the given list in place
	 * and returns that same list.
	 */
	public List<SharingAppInfo> sortAppList(List<SharingAppInfo> apps) {
		ShareCountInfo shareCountInfo = getShareCounts();
		
		int pos = 0;
		for (SharingAppInfo appInfo : apps) {
            appInfo.listPos = pos++;
			appInfo.lastShareTime = shareCountInfo.getLastShareTime(appInfo.getId());
			// numShares counts only the last 10 shares; compareTo does not use it.
			appInfo.numShares = shareCountInfo.getCountInHistory(appInfo.getId(), 10);

			// Types not in PREFERRED_APPS keep their default preferredPos.
			for (int j = 0; j < PREFERRED_APPS.length; j++) {
				if (appInfo.getType() == PREFERRED_APPS[j]) {
					appInfo.preferredPos = j;
					break;
				}
			}
			DefaultLogger.d(TAG, String.format("found sharing app - name=%s type=%s link/file=%b/%b component=%s",
					appInfo.getName(),
					appInfo.getType().name(),
					appInfo.canSendLink, appInfo.canSendFile,
					appInfo.getComponent().flattenToString()));

		}
		
		// Sort by most recently shared, then preferred position, then list position
		
		Collections.sort(apps);
		return apps;
	}
}
