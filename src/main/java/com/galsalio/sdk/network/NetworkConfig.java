/*
 * Holds the endpoints, app and user identity, and locale settings for the network layer, and
 * passes them between Android components as a Parcelable stored under INTENT_KEY. The parcel form
 * is one 14-string array: writeToParcel writes it and the Parcel constructor reads it back by
 * index in the same order. isDebug, pnsUrl and pnsHqUrl are not in that array, so after
 * unparcelling they have their declared defaults.
 */
package com.galsalio.sdk.network;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class NetworkConfig implements Parcelable {
	public static final String INTENT_KEY = "com.galsalio.sdk.network.NetworkConfig";

	public String appName = "testApp";
	public String appVersion = "1.0";
	public String appPlatform = "testPlatform";
	public String appPlatformVersion = "";
	public String userId = "sam";
	public String encodedUserId = "sam";
	public String locale = "en_us";
	public String mobileCountryCode = "";
	/**
	 * Taken from the default locale when the object is built, for example "en"; a value read from
	 * a parcel replaces it.
	 */
	public String lang = Locale.getDefault().getLanguage();
	public String httpUploadUrl;
	public String websocketUrl;
	public String restApiUrl;
	public String restApiKey = "";
	public String pnsApiKey = "";

	public boolean isDebug = false;
	/** Base URLs of the push relay, in production and in debug (settings pnsUrl, pnsHqUrl); not parcelled. */
	public String pnsUrl, pnsHqUrl;

	/**
	 * Only the two URLs are set here; restApiUrl stays null until assigned.
	 */
	public NetworkConfig(String wsUrl, String httpUploadUrl) {
		this.httpUploadUrl = httpUploadUrl;
		this.websocketUrl = wsUrl;
	}

	public NetworkConfig(Parcel parcel) {
		// The length must match the count written in writeToParcel, so adding a field means
		// changing this size, the indices below and the write order together.
		final String[] data = new String[14];
		parcel.readStringArray(data);

		httpUploadUrl = data[0];
		websocketUrl = data[1];
		appName = data[2]; 
		appVersion = data[3];
		appPlatform = data[4];
		appPlatformVersion = data[5];
		userId = data[6];
		encodedUserId = data[7];
		locale = data[8];
		mobileCountryCode = data[9];
		restApiUrl = data[10];
		lang = data[11];
		restApiKey = data[12];
		pnsApiKey = data[13];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Element order must mirror the indices read in the Parcel constructor.
		parcel.writeStringArray(new String[] { httpUploadUrl, websocketUrl, appName, appVersion, appPlatform, 
				appPlatformVersion, userId, encodedUserId, locale, mobileCountryCode, restApiUrl, lang, 
				restApiKey, pnsApiKey });
	}

	public static final Parcelable.Creator<NetworkConfig> CREATOR = new Parcelable.Creator<NetworkConfig>() {
		public NetworkConfig createFromParcel(Parcel in) {
			return new NetworkConfig(in);
		}

		public NetworkConfig[] newArray(int size) {
			return new NetworkConfig[size];
		}
	};

}
