/*
 * Maps known share-target apps to one or more package names or package/activity pairs, each parsed
 * into an AppMatcher, plus an analytics tracking name. Lookups (fromPackage here, component lookup
 * in SharingAppInfo) scan values() in declaration order and take the first constant whose matchers
 * accept the input. They fall back to OTHER, whose empty string yields no matchers, so it never
 * matches itself. The matcher lists are mutable enum state: addSmsPackageDetection appends the
 * device's default SMS package to SMS once per process, so it must run before lookups for that
 * package can resolve to SMS.
 */
package com.galsalio.sdk.share;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum ShareApp {
	FACEBOOK("com.facebook.katana"),
	FACEBOOK_MESSENGER("com.facebook.orca", "facebook"),
	TWITTER("com.twitter.android/com.twitter.android.composer.ComposerActivity", "twitter"),
	GOOGLE_HANGOUTS("com.google.android.talk"),
	GOOGLEPLUS("com.google.android.apps.plus/com.google.android.libraries.social.gateway.GatewayActivity"),
	GMAIL("com.google.android.gm", "mail"),
	EMAIL("com.android.email"),
	GOOGLE_DRIVE("com.google.android.apps.docs/com.google.android.apps.docs.shareitem.UploadSharedItemActivity"),
	PHOTOS("com.google.android.apps.plus/com.google.android.apps.photos.phone.SendContentActivityAlias"),
	BLUETOOTH("com.android.bluetooth"),
	CLIPBOARD("com.google.android.apps.docs/com.google.android.apps.docs.app.SendTextToClipboardActivity", "copy"),
	WHATSAPP("com.whatsapp"),
	LINE("jp.naver.line.android"),
	KIK("kik.android"),
	KAKAO("com.kakao.talk", "kakaotalk"),
	VIBER("com.viber.voip"),
	SMS(new String[] {
            "com.android.mms",
            "com.sonyericsson.conversations/com.sonyericsson.conversations.ui.ConversationListActivity",
            "com.google.android.apps.messaging"}, "sms"),
	SKYPE("com.skype.raider"),
	YOUTUBE("com.google.android.youtube"),
	INSTAGRAM("com.instagram.android"),
	WECHAT("com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI"),
    VKONTAKTE("com.vkontakte.android"),
    MAIL_RU("ru.mail.mailapp"),
	DROPBOX("com.dropbox.android"),
	EVERNOTE("com.evernote"),
	OK("ru.ok.android"),
	PINTEREST("com.pinterest"),
	TUMBLR("com.tumblr"),
	VINE("co.vine.android"),
	GALSALIO("com.galsalio.zoobecam", "galsalio_chat"),
	OTHER("");
	
	private static final String TAG = DefaultLogger.makeLogTag(ShareApp.class);
    /**
     * Guards addSmsPackageDetection so detection runs at most once per process, even on API levels
     * where nothing gets added.
     */
    private static boolean smsPackageDetectionAdded = false;
	
	private String trackingName;
	/**
	 * Each entry accepts one package, optionally narrowed to one activity; the list stays empty
	 * for OTHER.
	 */
	private List<AppMatcher> appMatches = new ArrayList<AppMatcher>();
	
	private ShareApp(String packageOrComponentName, String trackingName) {
		// A null tracking name falls back to the lowercased constant name, so OTHER tracks as
		// "other"; Locale.US keeps the result independent of the device locale.
		this.trackingName = (trackingName != null) ? trackingName : this.name().toLowerCase(Locale.US);
		
		// An empty string adds no matcher, which is what leaves OTHER matcher-free and makes
		// isUnique false for it.
		if (!TextUtils.isEmpty(packageOrComponentName)) {
    		appMatches.add(new AppMatcher(packageOrComponentName));
    	}
	}

    private ShareApp(String[] packageOrComponentNames, String trackingName) {
        this.trackingName = (trackingName != null) ? trackingName : this.name().toLowerCase(Locale.US);

        for (String packageOrComponentName : packageOrComponentNames) {
            appMatches.add(new AppMatcher(packageOrComponentName));
        }
    }

    private ShareApp(String packageOrComponentName) {
        this(packageOrComponentName, null);
    }
    private ShareApp(String[] packageOrComponentNames) {
        this(packageOrComponentNames, null);
    }

    @TargetApi(19)
    public static void addSmsPackageDetection(Context context) {
        if (!smsPackageDetectionAdded) {
            // Telephony.Sms.getDefaultSmsPackage exists only from KitKat (API 19); on older
            // devices SMS keeps just its declared packages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSMSPackagename = Telephony.Sms.getDefaultSmsPackage(context);
                // A null result is skipped because AppMatcher calls indexOf on its argument.
                if (defaultSMSPackagename != null) {
                    ShareApp.SMS.appMatches.add(new AppMatcher(defaultSMSPackagename));
                }
                DefaultLogger.i(TAG, "detected SMS package - " + defaultSMSPackagename);
            }
            smsPackageDetectionAdded = true;
        }
    }

	public String getTrackingName() {
		return this.trackingName;
	}
	
	/**
	 * True when at least one matcher exists; among the declared constants only OTHER has none, so
	 * callers can use the constant name as a stable ID for every other type.
	 */
	public boolean isUnique() {
		return !appMatches.isEmpty();
	}
	
	/**
	 * A null component matches nothing; otherwise one matcher accepting the package and, if it
	 * names one, the activity is enough.
	 */
	public boolean matchesComponent(ComponentName component) {
		boolean matches = false;
		if (component != null) {
			for (AppMatcher matcher : appMatches) {
				if (matcher.matchesComponent(component)) {
					matches = true;
					break;
				}
			}
		}
		
		return matches;
	}
	
	/**
	 * Compares only the package, so activity-specific matchers accept every activity of their
	 * package here.
	 */
	public boolean matchesPackage(String packageName) {
		boolean matches = false;
		if (packageName != null) {
			for (AppMatcher matcher : appMatches) {
				if (matcher.matchesPackage(packageName)) {
					matches = true;
					break;
				}
			}
		}
		
		return matches;
	}
	
	/**
	 * Because activities are ignored, two constants declared with the same package but different
	 * activities both match it and the earlier one wins; a null or unknown package returns OTHER.
	 */
	public static ShareApp fromPackage(String packageName) {
		ShareApp app = ShareApp.OTHER;
		
		for (ShareApp a : values()) {
			if (a.matchesPackage(packageName)) {
				app = a;
				break;
			}
		}
				
		return app;
	}
	
	/**
	 * Parses a spec on its first '/': the text before it is the package, the text after it the
	 * activity class name, and an empty or "*" activity means any activity of the package.
	 */
	private static class AppMatcher {
		public String packageName;
		public String activityName;
		
		public AppMatcher(String packageOrComponentName) {
    		int slashpos = packageOrComponentName.indexOf('/');
    		if (slashpos >= 0) {
    			this.packageName = packageOrComponentName.substring(0, slashpos);
        		// A slash at the last index leaves no activity: for "a.b/" the slash is at 3 and 3
        		// > 4 - 2, so the activity is null, while "a.b/c.D" (length 7) gives activity
        		// "c.D".
        		if (slashpos > packageOrComponentName.length() - 2) {
        			this.activityName = null;
        		}
        		else {
    	    		this.activityName = packageOrComponentName.substring(slashpos + 1);
    	    		if ("*".equals(this.activityName)) this.activityName = null;
        		}
    		}
    		else {
    			this.packageName = packageOrComponentName;
    			this.activityName = null;
    		}
    	}
		
		public boolean matchesPackage(String packageName) {
			if (packageName == null) return false;
			
			// TextUtils.equals treats two nulls as equal, so the null guard above is what keeps a
			// null argument from matching.
			return TextUtils.equals(packageName, this.packageName);
		}
		
		/**
		 * componentName must not be null; ShareApp.matchesComponent checks that before calling.
		 */
		public boolean matchesComponent(ComponentName componentName) {
			if (!matchesPackage(componentName.getPackageName())) return false;
			
			// At this point we know the package matches, and if activity is null
			// the component is considered matched.
			if (activityName == null) return true;
			
			// Package matched, check activity.
			return activityName.equals(componentName.getClassName());
		}
	}
}
