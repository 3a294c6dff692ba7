package com.galsalio.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.switches.GalsalioSwitches;
import com.galsalio.sdk.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's settings: filled by AppInit.initConfig from the settings resource and the selected
 * environment, read by the screens, and handed to the network layer as a NetworkConfig.
 */
public class GalsalioConfiguration {

	private static final String TAG = DefaultLogger.makeLogTag(GalsalioConfiguration.class);

	/** Cleared when the billing setup finds no store account on the device. */
	public static boolean hasStoreAccount = true;

	public boolean inProduction = true;

	private String appVersionToDisplay;
	private String appVersionForServer;
	private String iabKey;
	private String appEncryptKey = "";
	private String restApiKey = "";
	private String pnsApiKey = "";
	private String websocketUrl;
	private String httpUploadUrl;
	private String serverBaseUrl;
	private String trackingId;
	private String appName;
	private int mcc = -1;
	private String vuid;
	private final GalsalioSwitches switches = new GalsalioSwitches();
	private ConfigurationLoader hostUrls;

	// scene geometry: the server renders 640x360 backgrounds, the crop frames use the same space
	private static final int BACKGROUND_WIDTH = 640;
	private static final int BACKGROUND_HEIGHT = 360;
	private static final int THUMB_WIDTH = 320;
	private static final int THUMB_HEIGHT = 180;
	private static final RectF CHARACTER_POS = new RectF(130f / 640f, 0.05f, 545f / 640f, 343f / 360f);

	private static final String VIDEO_DIR = "Galsalio Videos";
	private static final String AUDIO_DIR = "audio";
	private static final String IMAGE_DIR = "images";
	private static final String RECORDING_EXT = ".ogg";

	// ------------------------------------------------------------ set by AppInit

	public void setAppVersionToDisplay(String version) { appVersionToDisplay = version; }
	public void setAppVersionForServer(String version) { appVersionForServer = version; }
	public void setIabKey(String key) { iabKey = key; }
	public void setAppEncryptKey(String key) { appEncryptKey = key; }
	public void setRestApiKey(String key) { restApiKey = key; }
	public void setPnsApiKey(String key) { pnsApiKey = key; }
	public void setTrackingId(String id) { trackingId = id; }
	public void setServerBaseUrl(String url) { serverBaseUrl = url; }
	public void setAppName(String name) { appName = name; }
	public void setMCC(int mcc) { this.mcc = mcc; }

	/** The settings that give the hosts the code names (pnsUrl, voucherUrl, ...) their base URLs. */
	public void setHostUrls(ConfigurationLoaderImpl settings) { hostUrls = settings; }

	public void setEndPoints(String wsUrl, String httpUrl) {
		websocketUrl = wsUrl;
		httpUploadUrl = httpUrl;
	}

	// ------------------------------------------------------------ getters

	public String getAppVersionToDisplay() { return appVersionToDisplay; }
	public String getIabKey() { return iabKey; }
	public String getAppName() { return appName; }
	public GalsalioSwitches getGalsalioSwitches() { return switches; }
	public Locale getLocale() { return Locale.getDefault(); }

	/** The base URL the named setting gives a host; a value without a scheme is under the server. */
	public String getHostUrl(String name) {
		String url = hostUrls == null ? null : hostUrls.getString(name);
		return url != null && !url.contains("://") && serverBaseUrl != null ? serverBaseUrl + url : url;
	}

	/** Tracking runs only with a tracking id from the environment. */
	public boolean isTrackingEnabled() { return !TextUtils.isEmpty(trackingId); }

	public SharedPreferences getSharedPrefs(Context context) {
		return context.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
	}

	/** The age given in the age gate, 0 until the user has given one. */
	public int getUserAge(Context context) {
		return getSharedPrefs(context).getInt("age_gate", 0);
	}

	/**
	 * The device's user id: a random UUID, kept in the app's settings by {@link #loadVUID} so that
	 * it stays the same across launches.
	 */
	public String getVUID() {
		if (vuid == null) {
			vuid = UUID.randomUUID().toString();
		}
		return vuid;
	}

	/** Reads the user id kept in the app's settings; on the first start it keeps a new one there. */
	public void loadVUID(Context context) {
		vuid = getSharedPrefs(context).getString("vuid", null);
		if (vuid == null) getSharedPrefs(context).edit().putString("vuid", getVUID()).apply();
	}

	/**
	 * Encrypts a user id with the app key (AES over the SHA-256 of the key), Base64 without line
	 * breaks. Null gives null.
	 */
	public String encryptParseUserId(String userId) {
		if (userId == null) return null;
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
					.digest((appEncryptKey == null ? "" : appEncryptKey).getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Base64.encodeToString(cipher.doFinal(userId.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			DefaultLogger.e(TAG, "encryptParseUserId failed", e);
			return null;
		}
	}

	/**
	 * The settings the network layer reads: the environment's endpoints, the REST API under
	 * "/app" of the server, app and device values, the keys, and debug off in production.
	 */
	public NetworkConfig generateNetworkConfig() {
		NetworkConfig config = new NetworkConfig(websocketUrl, httpUploadUrl);
		config.restApiUrl = serverBaseUrl == null ? null : serverBaseUrl + "/app";
		if (appName != null) config.appName = appName;
		if (appVersionForServer != null) config.appVersion = appVersionForServer;
		config.appPlatform = "android";
		config.appPlatformVersion = Build.VERSION.RELEASE;
		config.userId = getVUID();
		config.encodedUserId = encryptParseUserId(config.userId);
		Locale locale = getLocale();
		config.locale = locale.toString();
		config.lang = locale.getLanguage();
		config.mobileCountryCode = mcc < 0 ? "" : String.valueOf(mcc);
		config.restApiKey = restApiKey;
		config.pnsApiKey = pnsApiKey;
		config.isDebug = !inProduction;
		config.pnsUrl = getHostUrl("pnsUrl");
		config.pnsHqUrl = getHostUrl("pnsHqUrl");
		return config;
	}

	// ------------------------------------------------------------ geometry

	public int getBackgroundWidth() { return BACKGROUND_WIDTH; }
	public int getBackgroundHeight() { return BACKGROUND_HEIGHT; }
	public int getThumbWidth() { return THUMB_WIDTH; }
	public int getThumbHeight() { return THUMB_HEIGHT; }

	/** Where the character stands, as fractions of the scene. */
	public RectF getCharacterPos() { return new RectF(CHARACTER_POS); }

	// ------------------------------------------------------------ files

	public String getVideoDirName() { return VIDEO_DIR; }

	/** The saved video file for a video id or file name: "<video dir>/<name>.mp4". */
	public File generateLocalVideoFile(Context context, String name) {
		return new File(FileUtils.makeDir(context, VIDEO_DIR), name + ".mp4");
	}

	public File getVideoTagsCache(Context context) {
		return new File(context.getCacheDir(), "video_tags.txt");
	}

	public File getAudioLevelsFile(Context context) {
		return FileUtils.makeFile(context, AUDIO_DIR, "levels.dat");
	}

	public String getTempAudioFile(Context context) {
		return FileUtils.makeFile(context, AUDIO_DIR, "temp" + RECORDING_EXT).getAbsolutePath();
	}

	public String getRecordAudioFile(Context context, String name) {
		return FileUtils.makeFile(context, AUDIO_DIR, "rec_" + name + RECORDING_EXT).getAbsolutePath();
	}

	public File[] getExistingRecordings(Context context) {
		return FileUtils.makeDir(context, AUDIO_DIR).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("rec_") && name.endsWith(RECORDING_EXT);
			}
		});
	}

	public File getTempImageFile(Context context) {
		return FileUtils.makeFile(context, IMAGE_DIR, "temp.jpg");
	}

	public File getCameraImageFile(Context context) {
		return FileUtils.makeFile(context, IMAGE_DIR, "camera.jpg");
	}

	public File getCroppedImageFile(Context context, String name) {
		return FileUtils.makeFile(context, IMAGE_DIR, name);
	}

	// ------------------------------------------------------------ logging

	public void printConfiguration(String tag) {
		for (String line : toString().split("\n")) {
			DefaultLogger.i(tag, line);
		}
	}

	/** The settings as lines of "name = value"; keys are shown only as set or not set. */
	@Override
	public String toString() {
		return "inProduction = " + inProduction
				+ "\nappName = " + appName
				+ "\nappVersion = " + appVersionToDisplay + " (server " + appVersionForServer + ")"
				+ "\nserver = " + serverBaseUrl
				+ "\nwebsocketUrl = " + websocketUrl
				+ "\nhttpUploadUrl = " + httpUploadUrl
				+ "\ntrackingId = " + trackingId
				+ "\nmcc = " + mcc
				+ "\nvuid = " + getVUID()
				+ "\niabKey " + (TextUtils.isEmpty(iabKey) ? "not set" : "set")
				+ "\nappKey " + (TextUtils.isEmpty(appEncryptKey) ? "not set" : "set")
				+ "\nrestApiKey " + (TextUtils.isEmpty(restApiKey) ? "not set" : "set")
				+ "\npnsApiKey " + (TextUtils.isEmpty(pnsApiKey) ? "not set" : "set");
	}
}
